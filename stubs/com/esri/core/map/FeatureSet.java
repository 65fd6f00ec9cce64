// Stand-in for the mapping SDK (not served on any registry): graphics with their fields, as a query answers them.
package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

public class FeatureSet
{
    private Graphic[] _graphics = new Graphic[0];
    private Field[] _fields = new Field[0];
    private String _displayFieldName;
    private Map<String, Object> _fieldAliases = new LinkedHashMap<>();

    public FeatureSet()
    {
    }

    public FeatureSet(Graphic[] graphics, Field[] fields, String displayFieldName, Map<String, Object> fieldAliases)
    {
        _graphics = graphics;
        _fields = fields;
        _displayFieldName = displayFieldName;
        _fieldAliases = fieldAliases;
    }

    public Graphic[] getGraphics()
    {
        return _graphics;
    }

    public void setGraphics(Graphic[] graphics)
    {
        _graphics = graphics;
    }

    public Field[] getFields()
    {
        return _fields;
    }

    public String getDisplayFieldName()
    {
        return _displayFieldName;
    }

    /** Field name to alias. */
    public Map<String, Object> getFieldAliases()
    {
        return _fieldAliases;
    }
}
