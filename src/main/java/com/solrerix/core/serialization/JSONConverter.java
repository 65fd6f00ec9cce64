/*
 * Gives JsonReader-based converters a string entry point. The string is turned into bytes, wrapped
 * in a lenient UTF-8 JsonReader and passed to the subclass's reader-based Convert, and any failure
 * is rethrown unchecked.
 */
package com.solrerix.core.serialization;

import android.util.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public abstract class JSONConverter<T> implements IConverter<T, JsonReader> {

    @Override
    public T Convert(String sourceString, Class<T> type)
    {
        java.io.InputStream targetStream = null;
        JsonReader reader = null;
        T value;
        try
        {
            targetStream = new ByteArrayInputStream(sourceString.getBytes());
            reader = new JsonReader(new InputStreamReader(targetStream, "UTF-8"));
            // Lenient mode lets the reader accept non-strict JSON such as unquoted names or a bare
            // top-level value.
            reader.setLenient(true);

            value = Convert(reader, type);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        finally {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        return value;
    }
}
