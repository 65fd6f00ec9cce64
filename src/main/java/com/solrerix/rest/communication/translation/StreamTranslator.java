/*
 * Copies the entire response body into an in-memory byte buffer and returns it, so callers get
 * binary content without any parsing.
 */
package com.solrerix.rest.communication.translation;

import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.ResponseTranslator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class StreamTranslator extends ResponseTranslator<ByteArrayOutputStream>{

    public StreamTranslator(IJSONConverterProvider converterProvider) {
        super(converterProvider);
    }

    @Override
    public ByteArrayOutputStream Translate(int responseCode, InputStream stream, HttpResponse httpResponse)
    {
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[4096];
            int n;
            // Reads up to 4096 bytes per pass until read returns -1; a 10,000-byte body might
            // arrive as 4096, 4096 and 1808 bytes, and only the returned count n is written each
            // time.
            while ((n = stream.read(buffer,0, buffer.length)) != -1) {
                bufferStream.write(buffer, 0, n);
            }
        }
        catch (Exception ex)
        {
            // I/O errors are wrapped as unchecked because this override declares no checked
            // exceptions.
            throw new RuntimeException(ex);
        }

        return bufferStream;
    }
}
