/*
 * Returns the response body as one string and leaves the response code and the HTTP response
 * unused.
 */
package com.solrerix.rest.communication.translation;

import com.solrerix.core.HelperMethods;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.ResponseTranslator;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class StringResponseTranslator extends ResponseTranslator<String>{

    public StringResponseTranslator(IJSONConverterProvider converterProvider) {
        super(converterProvider);
    }

    @Override
    public String Translate(int responseCode, InputStream stream, HttpResponse httpResponse)
    {
        // HelperMethods reads the whole body before this returns, so a large body is held entirely
        // in memory as a string.
        String inputStreamString = HelperMethods.convertStreamToString(stream);

        return inputStreamString;
    }
}
