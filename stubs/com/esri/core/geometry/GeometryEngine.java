// Stand-in for the mapping SDK (not served on any registry): planar geometry operations and WGS84 <-> Web Mercator projection.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public class GeometryEngine
{
    static final double EARTH_RADIUS = 6378137.0;
    private static final double MAX_LATITUDE = 85.0511287798066;
    private static final int CIRCLE_VERTICES = 64;

    /** Projects between 4326 and Web Mercator (102100/3857); the same reference gives a copy; others throw. */
    public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to)
    {
        if (geometry == null)
            return null;
        if (from == null || to == null || from.sameAs(to))
            return geometry.copy();
        if (from.isWgs84() && to.isWebMercator())
            return geometry.transform(GeometryEngine::toWebMercator);
        if (from.isWebMercator() && to.isWgs84())
            return geometry.transform(GeometryEngine::toWgs84);
        // The library's engine projects between many coordinate systems, but this stub handles
        // only WGS84 and Web Mercator and throws for every other pair.
        throw new GeometryException("Cannot project from " + from.getID() + " to " + to.getID());
    }

    /** Projects a WGS84 longitude (x) and latitude (y) into to. */
    public static Point project(double x, double y, SpatialReference to)
    {
        return (Point) project(new Point(x, y), SpatialReference.create(4326), to);
    }

    /** Removes repeated vertices and rings of fewer than three vertices. */
    public static Geometry simplify(Geometry geometry, SpatialReference spatialReference)
    {
        if (!(geometry instanceof MultiPath))
            return geometry == null ? null : geometry.copy();
        MultiPath source = (MultiPath) geometry;
        // The library's simplify also reorients rings and resolves self-intersections and
        // overlaps, but this stub only drops repeated vertices, a polygon ring's closing vertex
        // and rings that end up too short.
        MultiPath result = source.create();
        for (List<Point> path : source._paths)
        {
            List<Point> clean = new ArrayList<>();
            for (Point p : path)
            {
                Point last = clean.isEmpty() ? null : clean.get(clean.size() - 1);
                if (last == null || last.getX() != p.getX() || last.getY() != p.getY())
                    clean.add(new Point(p.getX(), p.getY()));
            }
            if (result instanceof Polygon && clean.size() > 1 && clean.get(0).getX() == clean.get(clean.size() - 1).getX() && clean.get(0).getY() == clean.get(clean.size() - 1).getY())
                clean.remove(clean.size() - 1);
            if (clean.size() >= (result instanceof Polygon ? 3 : 1))
                result._paths.add(clean);
        }
        return result;
    }

    /**
     * A point gives a circle of CIRCLE_VERTICES vertices; any other geometry gives its envelope grown by
     * distance. distance is in unit, or in the reference's unit when unit is null.
     */
    public static Polygon buffer(Geometry geometry, SpatialReference spatialReference, double distance, Unit unit)
    {
        double d = distance;
        if (unit != null && spatialReference != null)
            d = Unit.convertUnits(distance, unit, spatialReference.getUnit());
        Polygon result = new Polygon();
        if (geometry == null || geometry.isEmpty())
            return result;
        if (geometry instanceof Point)
        {
            Point c = (Point) geometry;
            for (int i = 0; i < CIRCLE_VERTICES; i++)
            {
                double a = 2 * Math.PI * i / CIRCLE_VERTICES;
                Point p = new Point(c.getX() + d * Math.cos(a), c.getY() + d * Math.sin(a));
                if (i == 0)
                    result.startPath(p);
                else
                    result.lineTo(p);
            }
            return result;
        }
        // For anything but a point, this stub returns the envelope grown by distance on each side
        // as a square-cornered rectangle, unlike the library's buffer, which follows the
        // geometry's outline with rounded corners.
        Envelope e = new Envelope();
        geometry.queryEnvelope(e);
        result.startPath(new Point(e.getXMin() - d, e.getYMin() - d));
        result.lineTo(new Point(e.getXMin() - d, e.getYMax() + d));
        result.lineTo(new Point(e.getXMax() + d, e.getYMax() + d));
        result.lineTo(new Point(e.getXMax() + d, e.getYMin() - d));
        return result;
    }

    /** Shortest planar distance between the two geometries (0 when they intersect). */
    public static double distance(Geometry geometry1, Geometry geometry2, SpatialReference spatialReference)
    {
        if (geometry1 == null || geometry2 == null || geometry1.isEmpty() || geometry2.isEmpty())
            return Double.NaN;
        if (intersects(geometry1, geometry2))
            return 0;
        double best = Double.MAX_VALUE;
        for (double[] s : segments(geometry1))
            for (double[] t : segments(geometry2))
                best = Math.min(best, Math.min(Math.min(pointToSegment(s[0], s[1], t), pointToSegment(s[2], s[3], t)),
                        Math.min(pointToSegment(t[0], t[1], s), pointToSegment(t[2], t[3], s))));
        return best;
    }

    /**
     * Package-private here and takes no spatial reference, while the library's engine offers a
     * public intersects(geometry1, geometry2, spatialReference).
     */
    static boolean intersects(Geometry a, Geometry b)
    {
        if (a == null || b == null || a.isEmpty() || b.isEmpty())
            return false;
        Envelope ea = new Envelope();
        Envelope eb = new Envelope();
        a.queryEnvelope(ea);
        b.queryEnvelope(eb);
        if (ea.getXMax() < eb.getXMin() || eb.getXMax() < ea.getXMin() || ea.getYMax() < eb.getYMin() || eb.getYMax() < ea.getYMin())
            return false;
        List<double[]> sa = segments(a);
        List<double[]> sb = segments(b);
        for (double[] s : sa)
            for (double[] t : sb)
                if (segmentsIntersect(s, t))
                    return true;
        List<List<Point>> ra = rings(a);
        for (double[] t : sb)
            if (inside(t[0], t[1], ra))
                return true;
        List<List<Point>> rb = rings(b);
        for (double[] s : sa)
            if (inside(s[0], s[1], rb))
                return true;
        return false;
    }

    private static Point toWebMercator(Point p)
    {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getY()));
        double x = EARTH_RADIUS * Math.toRadians(p.getX());
        double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
        return new Point(x, y);
    }

    private static Point toWgs84(Point p)
    {
        double lon = Math.toDegrees(p.getX() / EARTH_RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(p.getY() / EARTH_RADIUS)) - Math.PI / 2);
        return new Point(lon, lat);
    }

    /** Areas as rings: polygon rings, or the envelope's outline. Other geometries have none. */
    private static List<List<Point>> rings(Geometry g)
    {
        List<List<Point>> rings = new ArrayList<>();
        if (g instanceof Polygon)
            rings.addAll(((Polygon) g)._paths);
        else if (g instanceof Envelope)
        {
            Envelope e = (Envelope) g;
            List<Point> ring = new ArrayList<>();
            ring.add(new Point(e.getXMin(), e.getYMin()));
            ring.add(new Point(e.getXMin(), e.getYMax()));
            ring.add(new Point(e.getXMax(), e.getYMax()));
            ring.add(new Point(e.getXMax(), e.getYMin()));
            rings.add(ring);
        }
        return rings;
    }

    /** Edges as {x1, y1, x2, y2}; a lone point is an edge of length 0. */
    private static List<double[]> segments(Geometry g)
    {
        List<double[]> result = new ArrayList<>();
        if (g instanceof Point)
        {
            Point p = (Point) g;
            result.add(new double[] { p.getX(), p.getY(), p.getX(), p.getY() });
        }
        else if (g instanceof MultiPoint)
        {
            for (Point p : ((MultiPoint) g)._points)
                result.add(new double[] { p.getX(), p.getY(), p.getX(), p.getY() });
        }
        else
        {
            boolean closed = !(g instanceof Polyline);
            List<List<Point>> paths = g instanceof MultiPath ? ((MultiPath) g)._paths : rings(g);
            for (List<Point> path : paths)
            {
                if (path.size() == 1)
                    result.add(new double[] { path.get(0).getX(), path.get(0).getY(), path.get(0).getX(), path.get(0).getY() });
                int count = closed ? path.size() : path.size() - 1;
                for (int i = 0; i < count && path.size() > 1; i++)
                {
                    Point p = path.get(i);
                    Point q = path.get((i + 1) % path.size());
                    result.add(new double[] { p.getX(), p.getY(), q.getX(), q.getY() });
                }
            }
        }
        return result;
    }

    /** Even-odd rule over all rings. */
    private static boolean inside(double x, double y, List<List<Point>> rings)
    {
        boolean in = false;
        for (List<Point> ring : rings)
        {
            int n = ring.size();
            for (int i = 0, j = n - 1; i < n; j = i++)
            {
                double xi = ring.get(i).getX(), yi = ring.get(i).getY();
                double xj = ring.get(j).getX(), yj = ring.get(j).getY();
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
                    in = !in;
            }
        }
        return in;
    }

    private static double orientation(double ax, double ay, double bx, double by, double cx, double cy)
    {
        return Math.signum((bx - ax) * (cy - ay) - (by - ay) * (cx - ax));
    }

    private static boolean onSegment(double ax, double ay, double px, double py, double bx, double by)
    {
        return px >= Math.min(ax, bx) && px <= Math.max(ax, bx) && py >= Math.min(ay, by) && py <= Math.max(ay, by);
    }

    private static boolean segmentsIntersect(double[] s, double[] t)
    {
        double o1 = orientation(s[0], s[1], s[2], s[3], t[0], t[1]);
        double o2 = orientation(s[0], s[1], s[2], s[3], t[2], t[3]);
        double o3 = orientation(t[0], t[1], t[2], t[3], s[0], s[1]);
        double o4 = orientation(t[0], t[1], t[2], t[3], s[2], s[3]);
        if (o1 != o2 && o3 != o4)
            return true;
        return (o1 == 0 && onSegment(s[0], s[1], t[0], t[1], s[2], s[3]))
                || (o2 == 0 && onSegment(s[0], s[1], t[2], t[3], s[2], s[3]))
                || (o3 == 0 && onSegment(t[0], t[1], s[0], s[1], t[2], t[3]))
                || (o4 == 0 && onSegment(t[0], t[1], s[2], s[3], t[2], t[3]));
    }

    private static double pointToSegment(double px, double py, double[] s)
    {
        double dx = s[2] - s[0];
        double dy = s[3] - s[1];
        double length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((px - s[0]) * dx + (py - s[1]) * dy) / length));
        return Math.hypot(px - (s[0] + t * dx), py - (s[1] + t * dy));
    }
}
