/*
 * Builds an object from a JSON object by reflection. The target class is created through its
 * public no-argument constructor, and each JSON key that matches a public field name is converted
 * with the converter the provider gives for that field and then assigned. Unknown keys are
 * skipped, and a JSON null yields null. Field tables per class are cached in a static map shared
 * by every instance.
 */
package com.solrerix.core.serialization;

import android.util.JsonReader;
import android.util.JsonToken;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Field;
import java.util.HashMap;

@Singleton
public class JSONCommonObjectConverter<T>  extends JSONConverter<T> {

    private IJSONConverterProvider _converterProvider;

    /**
     * Keyed by class, filled only inside the synchronized getFields, and each inner map is
     * complete before it is stored.
     */
    private static HashMap<Class, HashMap<String, Field>> fieldsToRead = new HashMap<Class, HashMap<String, Field>>();

    @Inject
    public JSONCommonObjectConverter(IJSONConverterProvider converterProvider){
        _converterProvider = converterProvider;
    }

    public static <T> T QuickConvert(JsonReader reader, Class<T> type, IJSONConverterProvider converterProvider) throws Exception
    {
        if (reader.peek() == JsonToken.NULL)
        {
            reader.skipValue();
            return null;
        }

        HashMap<String, Field> fields = getFields(type);

        // A class without a public no-argument constructor makes getConstructor throw
        // NoSuchMethodException.
        T item = type.getConstructor().newInstance();

        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            // Matching is exact and case-sensitive: key "Message" sets a field named Message,
            // while "message" is skipped.
            Field field = fields.get(name);

            if (field != null)
            {
                IConverter itemConverter = converterProvider.getConverterFor(field);
                field.set(item, itemConverter.Convert(reader, field.getType()));
            }
            else
            {
                // skipValue consumes the entire value, including nested objects or arrays, so the
                // next nextName call lines up.
                reader.skipValue();
            }
        }
        reader.endObject();

        return item;
    }

    @Override
    public T Convert(JsonReader reader, Class<T> type) throws Exception {
        return QuickConvert(reader, type, _converterProvider);
    }

    private static synchronized HashMap<String,Field> getFields(Class type)
    {
        HashMap<String,Field> fields = fieldsToRead.get(type);

        if (fields == null)
        {
            fields = new HashMap<String, Field>();

            // getFields returns only public fields, including inherited ones, so non-public fields
            // are never populated.
            Field[] tFields = type.getFields();
            for (Field f : tFields)
            {
                fields.put(f.getName(), f);
            }
            fieldsToRead.put(type, fields);
        }
        return  fields;
    }
}
