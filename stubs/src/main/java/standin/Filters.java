// Stand-in engine: evaluates query conditions (QFilter and algo expressions) against data entities.
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * A condition "property cp value" is true when any value found at the property path satisfies it:
 * a dotted path walks into referenced base data ("org.number") and into entry rows
 * ("entrylist.entrynumber", any row). An empty value counts as the field's empty value ("", 0,
 * false), as a database column would hold it. Numbers compare by value whatever their Java type,
 * so an id matches across Long, Integer and numeric text.
 */
public final class Filters {

    private Filters() {
    }

    /** Whether the object meets every filter (null or empty filters: true). */
    public static boolean matchesAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(obj, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The filter with its nested and/or conditions, joined left to right. */
    public static boolean matches(DynamicObject obj, QFilter filter) {
        if (filter == null) {
            return true;
        }
        boolean result = test(obj, filter.getProperty(), filter.getCP(), filter.getValue());
        for (QFilter.Nest nest : filter.getNests()) {
            if ("or".equalsIgnoreCase(nest.getOp())) {
                result = result || matches(obj, nest.getFilter());
            } else {
                result = result && matches(obj, nest.getFilter());
            }
        }
        return result;
    }

    private static boolean test(DynamicObject obj, String property, String cp, Object value) {
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        switch (op) {
            case "=":
            case "==":
                return found.stream().anyMatch(v -> equal(v, value));
            case "!=":
            case "<>":
                return found.stream().anyMatch(v -> !equal(v, value));
            case "in":
                return found.stream().anyMatch(v -> items(value).stream().anyMatch(x -> equal(v, x)));
            case "not in":
                return found.stream().anyMatch(v -> items(value).stream().noneMatch(x -> equal(v, x)));
            case "like":
                return found.stream().anyMatch(v -> like(v, value));
            case "not like":
                return found.stream().anyMatch(v -> !like(v, value));
            case ">":
                return found.stream().anyMatch(v -> compare(v, value) > 0);
            case ">=":
                return found.stream().anyMatch(v -> compare(v, value) >= 0);
            case "<":
                return found.stream().anyMatch(v -> compare(v, value) < 0);
            case "<=":
                return found.stream().anyMatch(v -> compare(v, value) <= 0);
            case "is null":
                return found.stream().anyMatch(Filters::isEmpty);
            case "is not null":
                return found.stream().anyMatch(v -> !isEmpty(v));
            default:
                throw new UnsupportedOperationException("QFilter compare type " + cp);
        }
    }

    /** The values at the path; a property the type does not have is an error, as in a query. */
    public static void collect(DynamicObject obj, String path, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        DynamicObjectType type = obj.getDynamicObjectType();
        IDataEntityProperty prop = find(type, path);
        String rest = null;
        if (prop == null) {
            int dot = path.indexOf('.');
            if (dot > 0) {
                prop = find(type, path.substring(0, dot));
                rest = path.substring(dot + 1);
            }
        }
        if (prop == null) {
            throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + path);
        }
        Object v = obj.get(prop.getName());
        if (v instanceof DynamicObjectCollection) {
            boolean mul = prop instanceof MulBasedataProp;
            for (DynamicObject row : (DynamicObjectCollection) v) {
                if (mul) {
                    DynamicObject ref = Store.mulRef(row);
                    if (rest == null || "fbasedataid".equals(rest) || "fbasedataid.id".equals(rest) || "id".equals(rest)) {
                        out.add(ref == null ? null : ref.getPkValue());
                    } else {
                        collect(ref, rest.startsWith("fbasedataid.") ? rest.substring(12) : rest, out);
                    }
                } else if (rest == null) {
                    out.add(row.getPkValue());
                } else {
                    collect(row, rest, out);
                }
            }
            return;
        }
        if (v instanceof DynamicObject) {
            if (rest == null) {
                out.add(((DynamicObject) v).getPkValue());
            } else {
                collect((DynamicObject) v, rest, out);
            }
            return;
        }
        if (v instanceof ILocaleString) {
            ILocaleString text = (ILocaleString) v;
            out.add(rest == null ? text.getLocaleValue() : text.get(rest));
            return;
        }
        if (v == null && prop instanceof DynamicComplexProperty) {
            // an empty reference holds id 0, as its column would; its other fields are absent
            out.add(rest == null || "id".equals(rest) ? (Object) 0L : null);
            return;
        }
        if (rest != null && v == null) {
            out.add(null);
            return;
        }
        out.add(v == null ? Store.emptyValue(prop) : v);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                    return p;
                }
            }
        }
        return prop;
    }

    /** The items of a value given to in / not in: a collection, an array or one value. */
    public static List<Object> items(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    static boolean isEmpty(Object v) {
        v = plain(v);
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        return v instanceof Number && ((Number) v).longValue() == 0 && !(v instanceof BigDecimal);
    }

    /** Equality of a stored value and a filter value across Java types. */
    public static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b || isEmpty(a) && isEmpty(b) && (a instanceof String || b instanceof String);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x != null && x.equals(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = millis(a);
            Long y = millis(b);
            return x != null && x.equals(y);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    /** Order of a stored value and a filter value: numbers by value, dates by time, else text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        // A null orders below every other value here, and two nulls are equal. A null reached
        // through a path therefore meets < and <= against any filter value, and a null filter
        // value sits below every stored value. In a SQL query, any ordering comparison with NULL
        // is unknown, so the row is left out.
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = millis(a);
            Long y = millis(b);
            if (x != null && y != null) {
                return Long.compare(x, y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(Object v, Object pattern) {
        v = plain(v);
        // A null value never matches a pattern here, so "not like" holds for it. In SQL, NULL NOT
        // LIKE a pattern is unknown, so the row is left out.
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return true;
        }
        if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
            return false;
        }
        return null;
    }

    private static Long millis(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        Date d = Store.parseDate(v.toString());
        return d == null ? null : d.getTime();
    }

    static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- algo expressions, as QFilter.tryConvertToAlgoExpression writes them ----

    /** Parses an expression such as {@code (id in (1,2)) and (name like 'a%')} into a filter. */
    public static QFilter parse(String expression) {
        Parser p = new Parser(expression);
        QFilter filter = p.orExpr();
        p.skip();
        if (p.pos < p.text.length()) {
            throw new IllegalArgumentException("Cannot read the expression at " + p.pos + ": " + expression);
        }
        return filter;
    }

    private static final class Parser {
        private final String text;
        private int pos;

        private Parser(String text) {
            this.text = text == null ? "" : text;
        }

        private QFilter orExpr() {
            QFilter left = andExpr();
            while (keyword("or")) {
                left.or(andExpr());
            }
            return left;
        }

        private QFilter andExpr() {
            QFilter left = primary();
            while (keyword("and")) {
                left.and(primary());
            }
            return left;
        }

        private QFilter primary() {
            skip();
            if (peek() == '(') {
                pos++;
                // joining left to right keeps a group whole: (a or b) and c is ((a or b) and c)
                QFilter inner = orExpr();
                expect(')');
                return inner;
            }
            String property = ident();
            String cp;
            Object value;
            if (keyword("is")) {
                cp = keyword("not") ? "is not null" : "is null";
                if (!keyword("null")) {
                    throw new IllegalArgumentException("Expected null at " + pos + ": " + text);
                }
                return new QFilter(property, cp, null);
            }
            if (keyword("not")) {
                cp = keyword("in") ? "not in" : keyword("like") ? "not like" : null;
                if (cp == null) {
                    throw new IllegalArgumentException("Expected in/like at " + pos + ": " + text);
                }
            } else if (keyword("in")) {
                cp = "in";
            } else if (keyword("like")) {
                cp = "like";
            } else {
                cp = operator();
            }
            value = value();
            return new QFilter(property, cp, value);
        }

        private String operator() {
            skip();
            for (String op : new String[]{">=", "<=", "<>", "!=", "==", "=", ">", "<"}) {
                if (text.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            throw new IllegalArgumentException("Expected an operator at " + pos + ": " + text);
        }

        private Object value() {
            skip();
            char c = peek();
            if (c == '(') {
                pos++;
                List<Object> list = new ArrayList<>();
                skip();
                if (peek() == ')') {
                    pos++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    skip();
                    if (peek() != ',') {
                        break;
                    }
                    pos++;
                }
                expect(')');
                return list;
            }
            if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (pos < text.length()) {
                    char ch = text.charAt(pos++);
                    if (ch == '\'') {
                        if (peek() == '\'') {
                            sb.append('\'');
                            pos++;
                        } else {
                            return sb.toString();
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                throw new IllegalArgumentException("Unclosed text in " + text);
            }
            String word = ident();
            if ("null".equalsIgnoreCase(word)) {
                return null;
            }
            if ("true".equalsIgnoreCase(word) || "false".equalsIgnoreCase(word)) {
                return Boolean.valueOf(word);
            }
            BigDecimal number = decimal(word);
            if (number == null) {
                throw new IllegalArgumentException("Cannot read the value " + word + " in " + text);
            }
            return number.scale() <= 0 ? (Object) number.longValueExact() : number;
        }

        private String ident() {
            skip();
            int start = pos;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '-' && pos == start) {
                    pos++;
                } else {
                    break;
                }
            }
            if (start == pos) {
                throw new IllegalArgumentException("Expected a name at " + pos + ": " + text);
            }
            return text.substring(start, pos);
        }

        private boolean keyword(String word) {
            skip();
            int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length())
                    && (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')) {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            skip();
            if (peek() != c) {
                throw new IllegalArgumentException("Expected " + c + " at " + pos + ": " + text);
            }
            pos++;
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
