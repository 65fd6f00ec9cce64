/*
 * Translator for responses whose body is ignored: it never reads the stream and returns null
 * whatever the response code, which matches the Void result type.
 */
package com.solrerix.rest.communication.translation;

import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.ResponseTranslator;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class NoContentResponseTranslator extends ResponseTranslator<Void>{

    public NoContentResponseTranslator(IJSONConverterProvider converterProvider) {
        super(converterProvider);
    }

    @Override
    public Void Translate(int responseCode, InputStream stream, HttpResponse httpResponse)
    {
        return null;
    }
}
