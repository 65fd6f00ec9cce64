// Stand-in for the mapping SDK (not served on any registry): base class of every geometry.
package com.esri.core.geometry;

import java.util.function.UnaryOperator;

public abstract class Geometry
{
    public enum Type
    {
        POINT,
        MULTIPOINT,
        POLYLINE,
        POLYGON,
        ENVELOPE
    }

    public abstract Type getType();

    public abstract boolean isEmpty();

    /** Sets envelope to the bounding box of this geometry (empty when this geometry is empty). */
    public abstract void queryEnvelope(Envelope envelope);

    /** A copy with every vertex passed through transform. */
    abstract Geometry transform(UnaryOperator<Point> transform);

    Geometry copy()
    {
        return transform(p -> new Point(p.getX(), p.getY()));
    }
}
