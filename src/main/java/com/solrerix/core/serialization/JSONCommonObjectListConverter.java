/*
 * Reads a JSON array of objects into an ArrayList, handing each element to
 * JSONCommonObjectConverter.QuickConvert with the stored child class and provider.
 */
package com.solrerix.core.serialization;

import android.util.JsonReader;

import java.util.ArrayList;

public class JSONCommonObjectListConverter<T> extends JSONConverter<ArrayList<T>>
{
    private Class<T> _childtype;
    private IJSONConverterProvider _converterProvider;



    public JSONCommonObjectListConverter(Class<T> childtype, IJSONConverterProvider converterProvider)
    {
        _childtype = childtype;
        _converterProvider = converterProvider;
    }

    @Override
    public ArrayList<T> Convert(JsonReader reader, Class<ArrayList<T>> returnType) throws Exception {
        return QuickConvert(reader, _childtype, _converterProvider);
    }

    /**
     * This static form lets callers convert a list without building a converter instance.
     */
    public static <T> ArrayList<T> QuickConvert(JsonReader reader, Class<T> type, IJSONConverterProvider converterProvider) throws Exception
    {
        ArrayList<T> returnList = new ArrayList<T>();

        reader.beginArray();

        while(reader.hasNext())
        {
            // A null element adds a null entry, so [{}, null] yields a list of two items: a new
            // instance and null.
            returnList.add(JSONCommonObjectConverter.QuickConvert(reader, type, converterProvider));
        }

        reader.endArray();

        return returnList;
    }
}
