// Stand-in for the mapping SDK (not served on any registry): a set of points.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MultiPoint extends Geometry
{
    final List<Point> _points = new ArrayList<>();

    /**
     * Package-private with no add method here, so outside code cannot build a multipoint, unlike
     * the library's public constructor.
     */
    MultiPoint()
    {
    }

    public Point getPoint(int index)
    {
        Point p = _points.get(index);
        return new Point(p.getX(), p.getY());
    }

    @Override
    public Type getType()
    {
        return Type.MULTIPOINT;
    }

    @Override
    public boolean isEmpty()
    {
        return _points.isEmpty();
    }

    @Override
    public void queryEnvelope(Envelope envelope)
    {
        envelope.setEmpty();
        for (Point p : _points)
            envelope.merge(p);
    }

    @Override
    Geometry transform(UnaryOperator<Point> transform)
    {
        MultiPoint result = new MultiPoint();
        for (Point p : _points)
            result._points.add(transform.apply(p));
        return result;
    }
}
