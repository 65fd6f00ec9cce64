/*
 * Reads a JSON array of arrays into nested ArrayLists, converting each inner element with the
 * converter that the provider returns for the stored child class.
 */
package com.solrerix.core.serialization;

import android.util.JsonReader;

import java.util.ArrayList;

public class JSONCommonObject2DListConverter<T> extends JSONConverter<ArrayList<ArrayList<T>>>
{
    private Class<T> _childtype;
    private IJSONConverterProvider _converterProvider;


    public JSONCommonObject2DListConverter(Class<T> childtype, IJSONConverterProvider converterProvider)
    {
        _childtype = childtype;
        _converterProvider = converterProvider;
    }

    @Override
    public ArrayList<ArrayList<T>> Convert(JsonReader reader, Class<ArrayList<ArrayList<T>>> returnType) throws Exception {
        ArrayList<ArrayList<T>> returnList = new ArrayList<ArrayList<T>>();

        // The converter is fetched once per call and reused for every element.
        IConverter<T, JsonReader> converter = _converterProvider.getConverterFor(_childtype);


        reader.beginArray();

        while (reader.hasNext()) {
            ArrayList<T> internalList = new ArrayList<T>();

            // Each outer element must itself be an array, otherwise beginArray throws; for example
            // [[1,2],[]] gives two inner lists of sizes 2 and 0.
            reader.beginArray();

            while (reader.hasNext()) {
                internalList.add(converter.Convert(reader, _childtype));
            }

            reader.endArray();

            returnList.add(internalList);
        }

        // Closing the outer array leaves the reader positioned after the whole value for the
        // caller.
        reader.endArray();

        return returnList;
    }
}
