/*
 * Deserializes the whole response body with Jackson as a single JSON object of the class given at
 * construction.
 */
package com.solrerix.rest.communication.translation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.ResponseTranslator;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class CommonObjectJSONTranslator<T> extends ResponseTranslator<T>
{
    /**
     * The Class object is kept because T is erased at runtime, and Jackson needs the concrete
     * target.
     */
    private Class<T> _type;

    public CommonObjectJSONTranslator(Class<T> type, IJSONConverterProvider converterProvider)
    {
        super(converterProvider);
        _type = type;
    }

    @Override
    public T Translate(int responseCode, InputStream stream, HttpResponse httpResponse) throws Exception
    {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown properties pass only if the target class allows them, as the model classes here
        // do with JsonIgnoreProperties.
        return objectMapper.readValue(stream, _type);
    }
}
