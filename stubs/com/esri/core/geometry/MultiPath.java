// Stand-in for the mapping SDK (not served on any registry): vertices grouped in paths (polyline paths, polygon rings).
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public abstract class MultiPath extends Geometry
{
    final List<List<Point>> _paths = new ArrayList<>();

    public void startPath(Point point)
    {
        List<Point> path = new ArrayList<>();
        path.add(new Point(point.getX(), point.getY()));
        _paths.add(path);
    }

    /** Adds a vertex to the last path; starts a path when there is none. */
    public void lineTo(Point point)
    {
        if (_paths.isEmpty())
        {
            startPath(point);
            return;
        }
        _paths.get(_paths.size() - 1).add(new Point(point.getX(), point.getY()));
    }

    public int getPathCount()
    {
        return _paths.size();
    }

    /** Vertices in all paths. */
    public int getPointCount()
    {
        int count = 0;
        for (List<Point> path : _paths)
            count += path.size();
        return count;
    }

    /** index counts vertices across all paths. */
    public Point getPoint(int index)
    {
        int i = index;
        for (List<Point> path : _paths)
        {
            if (i < path.size())
                return new Point(path.get(i).getX(), path.get(i).getY());
            i -= path.size();
        }
        throw new IndexOutOfBoundsException("No vertex " + index);
    }

    abstract MultiPath create();

    @Override
    public boolean isEmpty()
    {
        for (List<Point> path : _paths)
            if (!path.isEmpty())
                return false;
        return true;
    }

    @Override
    public void queryEnvelope(Envelope envelope)
    {
        envelope.setEmpty();
        for (List<Point> path : _paths)
            for (Point p : path)
                envelope.merge(p);
    }

    @Override
    Geometry transform(UnaryOperator<Point> transform)
    {
        MultiPath result = create();
        for (List<Point> path : _paths)
        {
            List<Point> copy = new ArrayList<>();
            for (Point p : path)
                copy.add(transform.apply(p));
            result._paths.add(copy);
        }
        return result;
    }
}
