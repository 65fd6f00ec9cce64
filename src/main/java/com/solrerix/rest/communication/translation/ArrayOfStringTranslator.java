/*
 * Parses a JSON array of strings from the response body into an ArrayList<String>; the response
 * code and HTTP response are not consulted.
 */
package com.solrerix.rest.communication.translation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.ResponseTranslator;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class ArrayOfStringTranslator extends ResponseTranslator<ArrayList<String>>
{
    public ArrayOfStringTranslator(IJSONConverterProvider converterProvider)
    {
        super(converterProvider);
    }

    /**
     * Reports "string" as the element tag name for this list type.
     */
    public String getTagName()
    {
        return "string";
    }

    @Override
    public ArrayList<String> Translate(int responseCode, InputStream stream, HttpResponse httpResponse) throws Exception
    {
        ObjectMapper objectMapper = new ObjectMapper();
        // A fresh ObjectMapper reads the stream once, and the anonymous TypeReference carries the
        // element type so Jackson returns strings; malformed JSON surfaces as an exception through
        // the throws clause.
        ArrayList<String> returnObject = objectMapper.readValue(stream, new TypeReference<ArrayList<String>>(){});
        return returnObject;
    }
}
