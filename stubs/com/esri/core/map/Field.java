// Stand-in for the mapping SDK (not served on any registry): a field of a layer or table.
package com.esri.core.map;

public class Field
{
    private final String _name;
    private final String _alias;
    private final int _fieldType;
    private final int _length;
    private final boolean _editable;
    private final boolean _nullable;
    private final Domain _domain;

    /**
     * fieldType codes: 10 small integer, 20 integer, 30 single, 40 double, 50 date, 60 string, 70 object id,
     * 80 geometry, 90 blob, 100 raster, 110 GUID, 120 global id, 130 XML, 0 unknown.
     */
    public Field(String name, String alias, int fieldType, int length, boolean editable, boolean nullable, Domain domain)
    {
        _name = name;
        _alias = alias;
        _fieldType = fieldType;
        _length = length;
        _editable = editable;
        _nullable = nullable;
        _domain = domain;
    }

    public String getName()
    {
        return _name;
    }

    public String getAlias()
    {
        return _alias;
    }

    public int getFieldType()
    {
        return _fieldType;
    }

    public int getLength()
    {
        return _length;
    }

    public boolean isEditable()
    {
        return _editable;
    }

    public boolean isNullable()
    {
        return _nullable;
    }

    public Domain getDomain()
    {
        return _domain;
    }
}
