// Stand-in for the mapping SDK (not served on any registry): a field domain of codes and their names.
package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

public class CodedValueDomain extends Domain
{
    private final Map<String, String> _codedValues = new LinkedHashMap<>();

    /** codedValues maps each code to its name. */
    public CodedValueDomain(Map<String, String> codedValues)
    {
        _codedValues.putAll(codedValues);
    }

    public Map<String, String> getCodedValues()
    {
        return _codedValues;
    }
}
