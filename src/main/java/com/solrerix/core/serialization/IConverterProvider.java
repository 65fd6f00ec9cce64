/*
 * Contract for obtaining an IConverter either from a target class or from a reflected field.
 */
package com.solrerix.core.serialization;

import java.lang.reflect.Field;

/***
 * Gets converters based on type
 */

public interface IConverterProvider<ParserType>
{
    public <T> IConverter<T, ParserType> getConverterFor(Class<T> type);
    public <T> IConverter<T, ParserType> getConverterFor(Field field);
}
