/*
 * Builds a JSON string from a Serializable object by reflecting over its public fields. Subclasses
 * name the type through getType, and ConvertToJSON hands an anonymous JSONDataProvider to
 * JSONSerializer, which asks it for the element names, each element's string value and the root
 * node name.
 */
package com.solrerix.rest.communication.translation;

import com.solrerix.core.ConversionHelper;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.core.serialization.JSONDataProvider;
import com.solrerix.core.serialization.JSONSerializer;
import com.solrerix.core.serialization.JSONSerializerIgnore;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class CommonObjectJSONSerializer<T extends Serializable>
{
    /**
     * Must return the concrete class, since it decides both which fields are read and the root
     * node name.
     */
    protected abstract Class<T> getType();

    public String getExpectedTagName()
    {
        // For example, Document yields "Document".
        return getType().getSimpleName();
    }

    /**
     * Converts the object into its respective JSON type.
     *
     * @param object The object to convert.
     * @return The JSON string.
     */
    public String ConvertToJSON(final T object)
    {
        JSONDataProvider provider = new JSONDataProvider() {
            @Override
            public ArrayList<String> getElementsToSerialize() {
                // getFields returns only public fields, including inherited ones, and any marked
                // with JSONSerializerIgnore are dropped before their names are taken.
                return Linq.Select(
                        Linq.Where(
                                getType().getFields(),
                                (field) -> !field.isAnnotationPresent(JSONSerializerIgnore.class)
                        ),
                        Field::getName
                );
            }

            @Override
            public String getValueForElement(String element)
            {
                Class<T> type = getType();

                try {
                    // Each element name came from getElementsToSerialize, so the lookup by name
                    // finds a public field; ConversionHelper turns the value into text using the
                    // field's declared type.
                    Field field = type.getField(element);
                    return ConversionHelper.CovertValueToString(field.get(object), field.getType(), false);
                }
                catch (Exception e) {
                    // Reflection failures are rethrown unchecked, so they escape ConvertToJSON
                    // without a throws clause.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public String getRootNode()
            {
                return getExpectedTagName();
            }
        };

        JSONSerializer serializer = new JSONSerializer();
        return serializer.Serialize(provider);
    }
}
