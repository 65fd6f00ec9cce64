/*
 * Reads the whole response body as text and parses it as a decimal int.
 */
package com.solrerix.rest.communication.translation;

import com.solrerix.core.HelperMethods;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.ResponseTranslator;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class IntResponseTranslator extends ResponseTranslator<Integer>{

    public IntResponseTranslator(IJSONConverterProvider converterProvider) {
        super(converterProvider);
    }

    @Override
    public Integer Translate(int responseCode, InputStream stream, HttpResponse httpResponse)
    {
        String responseString = HelperMethods.convertStreamToString(stream);
        // The body must be only the digits with an optional sign: "42" gives 42, while surrounding
        // whitespace, a trailing newline or a value beyond int range throws NumberFormatException.
        Integer responseInt = Integer.parseInt(responseString);

        return responseInt;
    }
}
