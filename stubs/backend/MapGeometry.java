// Stand-in for the app's back-end server: what its GIS services compute with: projection between WGS84 (4326) and
// Web Mercator (3857/102100), geometry JSON, distance and intersection of features with a query geometry, and the
// where clauses the app sends (AND/OR, parentheses, =, <>, IN (...), LIKE with % and _, 1=1).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MapGeometry {

    private static final double RADIUS = 6378137.0;

    private MapGeometry() {}

    // ---- projection: the store's geometry is in Web Mercator ----

    static boolean isGeographic(int wkid) {
        return wkid == 4326;
    }

    /** x, y in wkid to Web Mercator. */
    static double[] toMercator(double x, double y, int wkid) {
        // Only 4326 is converted. Every other wkid is taken to be Web Mercator already, so
        // coordinates in any other spatial reference pass through unchanged. A real GIS service
        // would project them.
        if (!isGeographic(wkid))
            return new double[] { x, y };
        return new double[] { Math.toRadians(x) * RADIUS, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2)) * RADIUS };
    }

    /** Web Mercator x, y to wkid. */
    static double[] fromMercator(double x, double y, int wkid) {
        if (!isGeographic(wkid))
            return new double[] { x, y };
        return new double[] { Math.toDegrees(x / RADIUS), Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2) };
    }

    /** The wkid of a geometry's spatialReference, else the fallback. */
    static int wkid(JsonNode geometry, int fallback) {
        JsonNode sr = geometry == null ? null : geometry.get("spatialReference");
        if (sr != null && sr.path("wkid").isNumber())
            return sr.get("wkid").asInt();
        return fallback;
    }

    /** A copy of geometry JSON (point, envelope, multipoint, polyline, polygon) with every coordinate mapped. */
    static ObjectNode project(JsonNode geometry, int fromWkid, int toWkid, boolean toMercator) {
        ObjectNode copy = Call.JSON.createObjectNode();
        if (geometry.has("x")) {
            double[] p = map(geometry.path("x").asDouble(), geometry.path("y").asDouble(), fromWkid, toWkid, toMercator);
            copy.put("x", p[0]).put("y", p[1]);
        } else if (geometry.has("xmin")) {
            double[] min = map(geometry.path("xmin").asDouble(), geometry.path("ymin").asDouble(), fromWkid, toWkid, toMercator);
            double[] max = map(geometry.path("xmax").asDouble(), geometry.path("ymax").asDouble(), fromWkid, toWkid, toMercator);
            copy.put("xmin", min[0]).put("ymin", min[1]).put("xmax", max[0]).put("ymax", max[1]);
        } else {
            for (String kind : new String[] { "points", "paths", "rings" }) {
                if (!geometry.has(kind))
                    continue;
                ArrayNode parts = copy.putArray(kind);
                for (JsonNode part : geometry.get(kind)) {
                    if (kind.equals("points")) {
                        double[] p = map(part.path(0).asDouble(), part.path(1).asDouble(), fromWkid, toWkid, toMercator);
                        parts.addArray().add(p[0]).add(p[1]);
                        continue;
                    }
                    ArrayNode path = parts.addArray();
                    for (JsonNode xy : part) {
                        double[] p = map(xy.path(0).asDouble(), xy.path(1).asDouble(), fromWkid, toWkid, toMercator);
                        path.addArray().add(p[0]).add(p[1]);
                    }
                }
            }
        }
        return copy;
    }

    private static double[] map(double x, double y, int fromWkid, int toWkid, boolean toMercator) {
        return toMercator ? toMercator(x, y, fromWkid) : fromMercator(x, y, toWkid);
    }

    static ObjectNode toMercatorJson(JsonNode geometry, int wkid) {
        return project(geometry, wkid, 3857, true);
    }

    /** A store geometry (Web Mercator) in wkid, with its spatialReference. */
    static ObjectNode fromMercatorJson(JsonNode geometry, int wkid) {
        ObjectNode copy = project(geometry, 3857, wkid, false);
        copy.putObject("spatialReference").put("wkid", wkid);
        return copy;
    }

    // ---- shapes: a geometry as a list of point lists ----

    /** Rings of a polygon or an envelope, paths of a polyline, or single points. */
    private static List<double[][]> parts(JsonNode g) {
        List<double[][]> parts = new ArrayList<>();
        if (g.has("x")) {
            parts.add(new double[][] { { g.path("x").asDouble(), g.path("y").asDouble() } });
        } else if (g.has("xmin")) {
            double x0 = g.path("xmin").asDouble(), y0 = g.path("ymin").asDouble(), x1 = g.path("xmax").asDouble(), y1 = g.path("ymax").asDouble();
            parts.add(new double[][] { { x0, y0 }, { x0, y1 }, { x1, y1 }, { x1, y0 }, { x0, y0 } });
        } else if (g.has("points")) {
            for (JsonNode xy : g.get("points"))
                parts.add(new double[][] { { xy.path(0).asDouble(), xy.path(1).asDouble() } });
        } else {
            for (JsonNode path : g.has("rings") ? g.get("rings") : g.path("paths")) {
                double[][] points = new double[path.size()][];
                for (int i = 0; i < path.size(); i++)
                    points[i] = new double[] { path.get(i).path(0).asDouble(), path.get(i).path(1).asDouble() };
                parts.add(points);
            }
        }
        return parts;
    }

    private static boolean isArea(JsonNode g) {
        return g.has("rings") || g.has("xmin");
    }

    /** Shortest distance between two geometries (0 when one lies inside the other's area). */
    static double distance(JsonNode a, JsonNode b) {
        if (intersects(a, b))
            return 0;
        double best = Double.MAX_VALUE;
        for (double[][] pa : parts(a))
            for (double[][] pb : parts(b))
                for (int i = 0; i < pa.length; i++)
                    for (int j = 0; j < pb.length; j++) {
                        best = Math.min(best, Math.hypot(pa[i][0] - pb[j][0], pa[i][1] - pb[j][1]));
                        if (i + 1 < pa.length)
                            best = Math.min(best, toSegment(pb[j], pa[i], pa[i + 1]));
                        if (j + 1 < pb.length)
                            best = Math.min(best, toSegment(pa[i], pb[j], pb[j + 1]));
                    }
        return best;
    }

    /** True when the geometries touch: a vertex of one inside the other's area, or crossing segments. */
    static boolean intersects(JsonNode a, JsonNode b) {
        List<double[][]> pa = parts(a), pb = parts(b);
        if (isArea(b))
            for (double[][] part : pa)
                for (double[] p : part)
                    if (inside(p, pb))
                        return true;
        if (isArea(a))
            for (double[][] part : pb)
                for (double[] p : part)
                    if (inside(p, pa))
                        return true;
        for (double[][] x : pa)
            for (double[][] y : pb)
                for (int i = 0; i + 1 < x.length; i++)
                    for (int j = 0; j + 1 < y.length; j++)
                        if (cross(x[i], x[i + 1], y[j], y[j + 1]))
                            return true;
        for (double[][] x : pa)
            for (double[][] y : pb)
                if (x.length == 1 && y.length == 1 && x[0][0] == y[0][0] && x[0][1] == y[0][1])
                    return true;
        return false;
    }

    /** Even-odd rule over all rings. */
    private static boolean inside(double[] p, List<double[][]> rings) {
        boolean in = false;
        for (double[][] ring : rings)
            for (int i = 0, j = ring.length - 1; i < ring.length; j = i++)
                if ((ring[i][1] > p[1]) != (ring[j][1] > p[1])
                        && p[0] < (ring[j][0] - ring[i][0]) * (p[1] - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0])
                    in = !in;
        return in;
    }

    private static boolean cross(double[] a, double[] b, double[] c, double[] d) {
        double d1 = side(c, d, a), d2 = side(c, d, b), d3 = side(a, b, c), d4 = side(a, b, d);
        return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0));
    }

    private static double side(double[] a, double[] b, double[] p) {
        return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
    }

    private static double toSegment(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len));
        return Math.hypot(p[0] - (a[0] + t * dx), p[1] - (a[1] + t * dy));
    }

    /** The bounding box of the geometries as {xmin, ymin, xmax, ymax}, or null when there are none. */
    static double[] extent(List<JsonNode> geometries) {
        double[] e = null;
        for (JsonNode g : geometries)
            for (double[][] part : parts(g))
                for (double[] p : part) {
                    if (e == null)
                        e = new double[] { p[0], p[1], p[0], p[1] };
                    e[0] = Math.min(e[0], p[0]);
                    e[1] = Math.min(e[1], p[1]);
                    e[2] = Math.max(e[2], p[0]);
                    e[3] = Math.max(e[3], p[1]);
                }
        return e;
    }

    // ---- where clauses ----

    private static final Pattern TOKENS = Pattern.compile("\\s*('(?:[^']|'')*'|<>|!=|[=(),]|[^\\s=<>!(),']+)");

    /** A predicate over a feature's attributes (field names in any case); 400 when the clause can't be read. */
    static Predicate<Map<String, Object>> where(String clause) {
        if (clause == null || clause.trim().isEmpty())
            return row -> true;
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKENS.matcher(clause);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!clause.substring(end).trim().isEmpty())
            throw new Call.Failure(400, "Cannot read the where clause: " + clause);
        int[] next = { 0 };
        Predicate<Map<String, Object>> result = or(tokens, next, clause);
        if (next[0] != tokens.size())
            throw new Call.Failure(400, "Cannot read the where clause: " + clause);
        return result;
    }

    private static String peek(List<String> tokens, int[] next) {
        return next[0] < tokens.size() ? tokens.get(next[0]) : "";
    }

    private static Predicate<Map<String, Object>> or(List<String> t, int[] next, String clause) {
        Predicate<Map<String, Object>> left = and(t, next, clause);
        while (peek(t, next).equalsIgnoreCase("OR")) {
            next[0]++;
            left = left.or(and(t, next, clause));
        }
        return left;
    }

    private static Predicate<Map<String, Object>> and(List<String> t, int[] next, String clause) {
        Predicate<Map<String, Object>> left = term(t, next, clause);
        while (peek(t, next).equalsIgnoreCase("AND")) {
            next[0]++;
            left = left.and(term(t, next, clause));
        }
        return left;
    }

    private static Predicate<Map<String, Object>> term(List<String> t, int[] next, String clause) {
        if (peek(t, next).equals("(")) {
            next[0]++;
            Predicate<Map<String, Object>> inner = or(t, next, clause);
            expect(t, next, ")", clause);
            return inner;
        }
        String left = t.get(next[0]++);
        String op = peek(t, next).toUpperCase();
        next[0]++;
        boolean negate = op.equals("NOT");
        if (negate) {
            op = peek(t, next).toUpperCase();
            next[0]++;
        }
        Predicate<Map<String, Object>> p;
        switch (op) {
            case "IN": {
                expect(t, next, "(", clause);
                List<String> values = new ArrayList<>();
                do {
                    values.add(t.get(next[0]++));
                } while (peek(t, next).equals(",") && ++next[0] > 0);
                expect(t, next, ")", clause);
                p = row -> {
                    for (String v : values)
                        if (same(value(left, row), value(v, row)))
                            return true;
                    return false;
                };
                break;
            }
            case "LIKE": {
                String pattern = t.get(next[0]++);
                p = row -> {
                    Object v = value(left, row);
                    Object like = value(pattern, row);
                    return v != null && like != null && like(v.toString(), like.toString());
                };
                break;
            }
            case "=":
            case "<>":
            case "!=": {
                String right = t.get(next[0]++);
                boolean equal = op.equals("=");
                // A missing or null field makes same() false, so <> and != then match the row. In
                // SQL a comparison with NULL is unknown, and the row would be left out.
                p = row -> same(value(left, row), value(right, row)) == equal;
                break;
            }
            // BETWEEN, IS NULL, NOT before a whole term and any other operator SQL allows end here
            // with 400. <, >, <= and >= never get this far, since the token pattern has no rule
            // for them and the clause fails to read.
            default:
                throw new Call.Failure(400, "Cannot read the where clause: " + clause);
        }
        return negate ? p.negate() : p;
    }

    private static void expect(List<String> t, int[] next, String token, String clause) {
        if (!peek(t, next).equals(token))
            throw new Call.Failure(400, "Cannot read the where clause: " + clause);
        next[0]++;
    }

    /** A quoted text, a number, or a field's value (field names in any case; null when the row has no such field). */
    private static Object value(String token, Map<String, Object> row) {
        if (token.startsWith("'"))
            return token.substring(1, token.length() - 1).replace("''", "'");
        if (token.matches("-?\\d+(\\.\\d+)?"))
            return Double.parseDouble(token);
        for (Map.Entry<String, Object> e : row.entrySet())
            if (e.getKey().equalsIgnoreCase(token))
                return e.getValue();
        throw new Call.Failure(400, "No field " + token);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null)
            return false;
        // Two values that both parse as numbers are compared as numbers here. So '01' = '1' and
        // '1.0' = 1 match, where SQL compares two texts as text.
        try {
            return Double.parseDouble(a.toString()) == Double.parseDouble(b.toString());
        } catch (NumberFormatException e) {
            return a.toString().equalsIgnoreCase(b.toString());
        }
    }

    /** SQL LIKE, any case: % any run, _ one character. */
    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }
}
