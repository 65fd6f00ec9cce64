// Stand-in for the mapping SDK (not served on any registry): evaluates a SQL where clause on a local table's attributes.
// Handles AND, OR, NOT, parentheses, = <> != < > <= >=, [NOT] IN (...), [NOT] LIKE with % and _, IS [NOT] NULL.
package com.esri.core.geodatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WhereClause
{
    private static final Pattern TOKENS = Pattern.compile("\\s*('(?:[^']|'')*'|<=|>=|<>|!=|[=<>(),]|[^\\s=<>!(),']+)");

    private final List<String> _tokens = new ArrayList<>();
    private int _next;

    private WhereClause(String where)
    {
        Matcher m = TOKENS.matcher(where);
        int end = 0;
        while (m.find() && m.start() == end)
        {
            _tokens.add(m.group(1));
            end = m.end();
        }
        if (!where.substring(end).trim().isEmpty())
            throw new IllegalArgumentException("Cannot read where clause: " + where);
    }

    /** A null or empty clause matches every row. */
    static Predicate<Map<String, Object>> parse(String where)
    {
        if (where == null || where.trim().isEmpty())
            return row -> true;
        WhereClause clause = new WhereClause(where);
        Predicate<Map<String, Object>> result = clause.or();
        if (clause._next != clause._tokens.size())
            throw new IllegalArgumentException("Cannot read where clause: " + where);
        return result;
    }

    private String peek()
    {
        return _next < _tokens.size() ? _tokens.get(_next) : "";
    }

    private boolean accept(String keyword)
    {
        if (peek().equalsIgnoreCase(keyword))
        {
            _next++;
            return true;
        }
        return false;
    }

    private void expect(String keyword)
    {
        if (!accept(keyword))
            throw new IllegalArgumentException("Expected " + keyword + " in where clause near '" + peek() + "'");
    }

    private Predicate<Map<String, Object>> or()
    {
        Predicate<Map<String, Object>> left = and();
        while (accept("OR"))
            left = left.or(and());
        return left;
    }

    private Predicate<Map<String, Object>> and()
    {
        Predicate<Map<String, Object>> left = not();
        while (accept("AND"))
            left = left.and(not());
        return left;
    }

    private Predicate<Map<String, Object>> not()
    {
        if (accept("NOT"))
            return not().negate();
        if (accept("("))
        {
            Predicate<Map<String, Object>> inner = or();
            expect(")");
            return inner;
        }
        Function<Map<String, Object>, Object> left = operand();
        boolean negate = accept("NOT");
        Predicate<Map<String, Object>> predicate;
        if (accept("IN"))
        {
            expect("(");
            List<Function<Map<String, Object>, Object>> values = new ArrayList<>();
            do
                values.add(operand());
            while (accept(","));
            expect(")");
            predicate = row -> {
                Object value = left.apply(row);
                for (Function<Map<String, Object>, Object> v : values)
                {
                    Integer c = compare(value, v.apply(row));
                    if (c != null && c == 0)
                        return true;
                }
                return false;
            };
        }
        else if (accept("LIKE"))
        {
            Function<Map<String, Object>, Object> pattern = operand();
            predicate = row -> {
                Object value = left.apply(row);
                Object p = pattern.apply(row);
                return value != null && p != null && like(value.toString(), p.toString());
            };
        }
        else if (accept("IS"))
        {
            boolean isNot = accept("NOT");
            expect("NULL");
            predicate = isNot ? row -> left.apply(row) != null : row -> left.apply(row) == null;
        }
        else
        {
            String op = peek();
            _next++;
            Function<Map<String, Object>, Object> right = operand();
            predicate = row -> {
                Integer c = compare(left.apply(row), right.apply(row));
                if (c == null)
                    return false;
                switch (op)
                {
                    case "=": return c == 0;
                    case "<>":
                    case "!=": return c != 0;
                    case "<": return c < 0;
                    case ">": return c > 0;
                    case "<=": return c <= 0;
                    case ">=": return c >= 0;
                    default: throw new IllegalArgumentException("Unknown operator " + op);
                }
            };
        }
        // A comparison with a null side yields false, so this negation and a leading NOT make it
        // true, whereas SQL's three-valued logic leaves such rows out.
        return negate ? predicate.negate() : predicate;
    }

    /** A quoted string, a number, or a field name (looked up without regard to case). */
    private Function<Map<String, Object>, Object> operand()
    {
        String token = peek();
        if (token.isEmpty())
            throw new IllegalArgumentException("Where clause ends too early");
        _next++;
        if (token.startsWith("'"))
        {
            String text = token.substring(1, token.length() - 1).replace("''", "'");
            return row -> text;
        }
        BigDecimal number = number(token);
        if (number != null)
            return row -> number;
        return row -> {
            if (row.containsKey(token))
                return row.get(token);
            for (Map.Entry<String, Object> entry : row.entrySet())
                if (entry.getKey().equalsIgnoreCase(token))
                    return entry.getValue();
            // A name that matches no attribute gives null, so its test is false instead of raising
            // the error SQL gives for an unknown column.
            return null;
        };
    }

    private static BigDecimal number(Object value)
    {
        if (value == null)
            return null;
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        try
        {
            return new BigDecimal(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** null when either side is null; numbers compare as numbers, anything else as text. */
    private static Integer compare(Object a, Object b)
    {
        if (a == null || b == null)
            return null;
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null)
            return x.compareTo(y);
        // Text that parses as a number is compared numerically, so '10' > '9' holds here, though
        // SQL compares two strings as text and finds it false.
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(String value, String pattern)
    {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }
}
