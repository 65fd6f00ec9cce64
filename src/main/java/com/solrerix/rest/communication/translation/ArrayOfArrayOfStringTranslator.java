/*
 * Parses a JSON response body that is an array of string arrays into nested ArrayLists, ignoring
 * the response code and the HTTP response.
 */
package com.solrerix.rest.communication.translation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.ResponseTranslator;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class ArrayOfArrayOfStringTranslator extends ResponseTranslator<ArrayList<ArrayList<String>>>
{
    public ArrayOfArrayOfStringTranslator(IJSONConverterProvider converterProvider)
    {
        super(converterProvider);
    }

    @Override
    public ArrayList<ArrayList<String>> Translate(int responseCode, InputStream stream, HttpResponse httpResponse) throws Exception
    {
        ObjectMapper objectMapper = new ObjectMapper();
        // The anonymous TypeReference keeps the nested generic type at runtime, so Jackson builds
        // ArrayList<ArrayList<String>> instead of lists of untyped values; malformed JSON surfaces
        // as an exception from Translate.
        ArrayList<ArrayList<String>> returnObject = objectMapper.readValue(stream, new TypeReference<ArrayList<ArrayList<String>>>(){});
        return returnObject;
    }
}
