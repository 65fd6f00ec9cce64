// Stand-in for the mapping SDK (not served on any registry): a point; NaN coordinates mean empty.
package com.esri.core.geometry;

import java.util.function.UnaryOperator;

public class Point extends Geometry
{
    private double _x = Double.NaN;
    private double _y = Double.NaN;

    public Point()
    {
    }

    public Point(double x, double y)
    {
        _x = x;
        _y = y;
    }

    public double getX()
    {
        return _x;
    }

    public double getY()
    {
        return _y;
    }

    public void setX(double x)
    {
        _x = x;
    }

    public void setY(double y)
    {
        _y = y;
    }

    public boolean isValid()
    {
        return !isEmpty();
    }

    @Override
    public boolean isEmpty()
    {
        return Double.isNaN(_x) || Double.isNaN(_y);
    }

    @Override
    public Type getType()
    {
        return Type.POINT;
    }

    @Override
    public void queryEnvelope(Envelope envelope)
    {
        envelope.setEmpty();
        envelope.merge(this);
    }

    @Override
    Geometry transform(UnaryOperator<Point> transform)
    {
        return isEmpty() ? new Point() : transform.apply(this);
    }

    @Override
    public String toString()
    {
        return "Point[" + _x + ", " + _y + "]";
    }
}
