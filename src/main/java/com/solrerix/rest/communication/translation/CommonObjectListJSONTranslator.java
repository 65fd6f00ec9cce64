/*
 * Deserializes a JSON array response into an ArrayList of the element class given at construction.
 * It asks Jackson for a typed Java array and then copies that array into a list.
 */
package com.solrerix.rest.communication.translation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.ResponseTranslator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpResponse;

public class CommonObjectListJSONTranslator<T> extends ResponseTranslator<ArrayList<T>>
{
    /**
     * Kept because the element type T is erased at runtime.
     */
    private Class<T> _childtype;

    public CommonObjectListJSONTranslator(Class<T> childType, IJSONConverterProvider converterProvider)
    {
        super(converterProvider);
        _childtype = childType;
    }

    @Override
    public ArrayList<T> Translate(int responseCode, InputStream stream, HttpResponse httpResponse) throws Exception
    {
        ObjectMapper objectMapper = new ObjectMapper();
        // Builds the array class name at runtime, e.g. "[Lcom.solrerix.rest.core.Document;", so
        // Jackson creates typed elements instead of maps.
        Object[] arrayReturnObject = (Object[])objectMapper.readValue(stream, Class.forName("[L" + _childtype.getName() + ";"));
        // Arrays.asList gives a fixed-size view over the array, so copying it into a new ArrayList
        // gives callers a resizable list; an empty JSON array yields an empty list.
        ArrayList<T> returnObject = new ArrayList<>(Arrays.asList((T[])arrayReturnObject));
        return returnObject;
    }
}
