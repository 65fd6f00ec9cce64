package com.solrerix.core.serialization;

/**
 * Converts parsed input or a source string into the requested type.
 */
public interface IConverter<ResultingType,ParserType>
{
    /**
     * This overload reads from a parser that is already positioned; the other parses a whole
     * string.
     */
    public ResultingType Convert(ParserType args, Class<ResultingType> returnType) throws Exception;
    public ResultingType Convert(String sourceString, Class<ResultingType> returnType) throws Exception;
}
