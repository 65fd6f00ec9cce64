/*
 * Chooses the JSON reader converter for a reflected field or a class. ArrayList fields annotated
 * with ArrayType or Array2DType get list converters built for their element type, and everything
 * else falls through to a class lookup. Converters receive this provider so they can resolve
 * converters for nested fields.
 */
package com.solrerix.rest.core;

import android.util.JsonReader;

import com.google.inject.Singleton;
import com.solrerix.core.ConversionHelper;
import com.solrerix.core.serialization.Array2DType;
import com.solrerix.core.serialization.ArrayType;
import com.solrerix.core.serialization.CommonTypeJSONConverter;
import com.solrerix.core.serialization.IConverter;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.core.serialization.JSONCommonObject2DListConverter;
import com.solrerix.core.serialization.JSONCommonObjectConverter;
import com.solrerix.core.serialization.JSONCommonObjectListConverter;

import java.lang.reflect.Field;
import java.util.ArrayList;

@Singleton
public class JSONConverterProvider implements IJSONConverterProvider {

    /**
     * Created once and reused for every plain object type; passing this lets it reach child
     * fields' converters through this provider.
     */
    private final JSONCommonObjectConverter commonObjectConverter = new JSONCommonObjectConverter(this);
    private final CommonTypeJSONConverter commonTypeConverter = new CommonTypeJSONConverter();

    @Override
    public <T> IConverter<T, JsonReader> getConverterFor(Field childField)
    {
        Class<?> type = childField.getType();

        // Only an exact ArrayList field type matches here; an ArrayList field with neither
        // annotation continues to the class lookup below.
        if (type.equals(ArrayList.class)){
            if(childField.isAnnotationPresent(ArrayType.class)) {
                ArrayType arrayTypeAnnotation = childField.getAnnotation(ArrayType.class);
                // A new list converter is built on each call, carrying the element class from the
                // annotation.
                return new JSONCommonObjectListConverter(arrayTypeAnnotation.value(), this);
            }
            else if(childField.isAnnotationPresent(Array2DType.class)) {
                Array2DType array2DTypeAnnotation = childField.getAnnotation(Array2DType.class);
                return new JSONCommonObject2DListConverter(array2DTypeAnnotation.value(), this);
            }
        }

        return getConverterFor((Class<T>) type);
    }


    @Override
    public <T> IConverter<T, JsonReader> getConverterFor(Class<T> type) {
        // This test runs before the known-type test, so ModuleBusinessObject always gets its own
        // offline converter.
        if (type.equals(ModuleBusinessObject.class)){
            return (IConverter<T, JsonReader>)new ModuleBusinessObjectOfflineConverter();
        }

        // Types that ConversionHelper treats as simple values share one converter, and all
        // remaining classes use the common object converter.
        if (ConversionHelper.isKnownConversionType(type))
        {
            return commonTypeConverter;
        }

        return commonObjectConverter;
    }
}
