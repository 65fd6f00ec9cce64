// Stand-in for the mapping SDK (not served on any registry): an axis-aligned rectangle; NaN bounds mean empty.
package com.esri.core.geometry;

import java.util.function.UnaryOperator;

public class Envelope extends Geometry
{
    private double _xMin = Double.NaN;
    private double _yMin = Double.NaN;
    private double _xMax = Double.NaN;
    private double _yMax = Double.NaN;

    public Envelope()
    {
    }

    /** width and height are the full sizes, centred on center. */
    public Envelope(Point center, double width, double height)
    {
        this(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2, center.getY() + height / 2);
    }

    public Envelope(double xMin, double yMin, double xMax, double yMax)
    {
        _xMin = Math.min(xMin, xMax);
        _yMin = Math.min(yMin, yMax);
        _xMax = Math.max(xMin, xMax);
        _yMax = Math.max(yMin, yMax);
    }

    public double getXMin() { return _xMin; }
    public double getYMin() { return _yMin; }
    public double getXMax() { return _xMax; }
    public double getYMax() { return _yMax; }

    public void setXMin(double value) { _xMin = value; }
    public void setYMin(double value) { _yMin = value; }
    public void setXMax(double value) { _xMax = value; }
    public void setYMax(double value) { _yMax = value; }

    public double getCenterX()
    {
        return (_xMin + _xMax) / 2;
    }

    public double getCenterY()
    {
        return (_yMin + _yMax) / 2;
    }

    public Point getCenter()
    {
        return isEmpty() ? new Point() : new Point(getCenterX(), getCenterY());
    }

    /**
     * Package-private in this stub, as are getHeight, merge(Envelope) and setEmpty, so code
     * outside this package cannot call them; the library's Envelope makes all four public.
     */
    double getWidth()
    {
        return _xMax - _xMin;
    }

    double getHeight()
    {
        return _yMax - _yMin;
    }

    /** Edges count as inside. */
    public boolean contains(Point point)
    {
        if (isEmpty() || point == null || point.isEmpty())
            return false;
        return point.getX() >= _xMin && point.getX() <= _xMax && point.getY() >= _yMin && point.getY() <= _yMax;
    }

    /** Grows this envelope to take in point; an empty envelope becomes the point. */
    public void merge(Point point)
    {
        if (point == null || point.isEmpty())
            return;
        if (isEmpty())
        {
            _xMin = _xMax = point.getX();
            _yMin = _yMax = point.getY();
            return;
        }
        _xMin = Math.min(_xMin, point.getX());
        _yMin = Math.min(_yMin, point.getY());
        _xMax = Math.max(_xMax, point.getX());
        _yMax = Math.max(_yMax, point.getY());
    }

    void merge(Envelope other)
    {
        if (other == null || other.isEmpty())
            return;
        merge(new Point(other._xMin, other._yMin));
        merge(new Point(other._xMax, other._yMax));
    }

    void setEmpty()
    {
        _xMin = _yMin = _xMax = _yMax = Double.NaN;
    }

    @Override
    public boolean isEmpty()
    {
        return Double.isNaN(_xMin) || Double.isNaN(_yMin) || Double.isNaN(_xMax) || Double.isNaN(_yMax);
    }

    @Override
    public Type getType()
    {
        return Type.ENVELOPE;
    }

    @Override
    public void queryEnvelope(Envelope envelope)
    {
        envelope._xMin = _xMin;
        envelope._yMin = _yMin;
        envelope._xMax = _xMax;
        envelope._yMax = _yMax;
    }

    @Override
    Geometry transform(UnaryOperator<Point> transform)
    {
        if (isEmpty())
            return new Envelope();
        Point min = transform.apply(new Point(_xMin, _yMin));
        Point max = transform.apply(new Point(_xMax, _yMax));
        return new Envelope(min.getX(), min.getY(), max.getX(), max.getY());
    }

    @Override
    public String toString()
    {
        return "Envelope[" + _xMin + ", " + _yMin + ", " + _xMax + ", " + _yMax + "]";
    }
}
