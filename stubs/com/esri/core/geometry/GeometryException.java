// Stand-in for the mapping SDK (not served on any registry): a failed geometry operation (e.g. an unsupported projection).
package com.esri.core.geometry;

public class GeometryException extends RuntimeException
{
    public GeometryException(String message)
    {
        super(message);
    }
}
