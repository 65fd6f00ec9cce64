/*
 * Parses JSON with Jackson into an intermediate ReaderType, then passes that value to the
 * subclass's Convert(ReaderType, Class). The intermediate type is resolved at runtime from the
 * concrete subclass's generic declaration, so a subclass must bind ReaderType to a concrete type.
 */
package com.solrerix.core.serialization;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public abstract class JSONJacksonConverter<ReturnType, ReaderType> implements IConverter<ReturnType, ReaderType> {

    @Override
    public ReturnType Convert(String sourceString, Class<ReturnType> returnType) {

        InputStream targetStream = new ByteArrayInputStream(sourceString.getBytes());

        try {
            // The stream overload already wraps its failures, so callers get a RuntimeException
            // whose cause is another RuntimeException.
            return Convert(targetStream, returnType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ReturnType Convert(InputStream inputStream, Class<ReturnType> returnType)
    {
        try {
            ObjectMapper mapper = new ObjectMapper();

            // Index 1 is ReaderType: for a subclass declared with <Foo, Map<String,Object>>, the
            // JSON is read as Map<String,Object>.
            JavaType readerType = mapper.getTypeFactory().constructType(getClass())
                    .findTypeParameters(JSONJacksonConverter.class)[1];
            ReaderType data = mapper.readValue(inputStream, readerType);

            return Convert(data, returnType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
