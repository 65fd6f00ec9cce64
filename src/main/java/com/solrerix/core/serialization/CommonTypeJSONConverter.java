/*
 * Reads one scalar JSON value: a null token is consumed and yields null, a boolean is boxed
 * directly, and anything else is read as a string and converted to the requested class by
 * ConversionHelper.
 */
package com.solrerix.core.serialization;

import android.util.JsonReader;

import com.solrerix.core.ConversionHelper;

public class CommonTypeJSONConverter<T> extends JSONConverter<T> {

    @Override
    public T Convert(JsonReader reader, Class<T> type) throws Exception
    {
        // peek does not consume the token, so each branch must consume exactly one value to keep
        // the reader aligned for the caller.
        switch (reader.peek())
        {
            case NULL:
                reader.skipValue();
                return null;
            case BOOLEAN:
                return (T)(new Boolean(reader.nextBoolean()));
            default:
                // Other values are read as strings and converted to the requested type.
                return Convert(reader.nextString(), type);
        }
    }

    @Override
    public T Convert(String sourceString, Class<T> type) {
        return (T) ConversionHelper.CovertValueToType(sourceString, type);
    }
}
