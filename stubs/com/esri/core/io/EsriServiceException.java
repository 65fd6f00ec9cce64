// Stand-in for the mapping SDK (not served on any registry): an error answer from a map, feature or geocode service.
package com.esri.core.io;

public class EsriServiceException extends Exception
{
    private final int _code;
    private final String _description;

    public EsriServiceException(int code, String description)
    {
        super(description);
        _code = code;
        _description = description;
    }

    public String getDescription()
    {
        return _description;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " (" + _code + "): " + _description;
    }
}
