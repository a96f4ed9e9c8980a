// Stand-in engine: a small expression language for data-rule scripts, field-rule conditions and formulas.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Literals (numbers, 'text' or "text", true, false, null), variables (dotted names), comparisons (= == != &lt;&gt; &gt; &lt; &gt;= &lt;=, in (...), not in (...), like, is [not] null),
 * and / or / not (also &amp;&amp; || !), parentheses and the functions AND, OR, NOT, IF.
 * A base-data value compares by its primary key.
 */
public final class Expr {

    private interface Node extends Function<Function<String, Object>, Object> {
    }

    private final String text;
    private final Node root;
    private final Set<String> vars = new LinkedHashSet<>();
    private List<String> tokens;
    private int pos;

    private Expr(String text) {
        this.text = text;
        this.tokens = tokenize(text);
        this.root = or();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in " + text);
        }
        this.tokens = null;
    }

    /** Parses the expression; a syntax error throws IllegalArgumentException. */
    public static Expr parse(String text) {
        return new Expr(text == null ? "" : text);
    }

    public String text() {
        return text;
    }

    /** The variable names the expression refers to, in order of appearance. */
    public Set<String> vars() {
        return vars;
    }

    /** The value of the expression with variables taken from the resolver. */
    public Object eval(Function<String, Object> resolver) {
        return root.apply(resolver);
    }

    // ---- parser

    private static List<String> tokenize(String s) {
        List<String> result = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed text in " + s);
                }
                result.add(s.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.') {
                int start = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_$.".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                result.add(s.substring(start, i));
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=")
                        || two.equals("&&") || two.equals("||")) {
                    result.add(two);
                    i += 2;
                } else if ("=<>!-(),".indexOf(c) >= 0) {
                    result.add(String.valueOf(c));
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in " + s);
                }
            }
        }
        return result;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean take(String... options) {
        for (String option : options) {
            if (peek().equalsIgnoreCase(option)) {
                pos++;
                return true;
            }
        }
        return false;
    }

    private void expect(String token) {
        if (!take(token)) {
            throw new IllegalArgumentException("Expected '" + token + "' in " + text);
        }
    }

    private Node or() {
        Node left = and();
        while (take("or", "||")) {
            Node l = left;
            Node r = and();
            left = v -> truth(l.apply(v)) || truth(r.apply(v));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (take("and", "&&")) {
            Node l = left;
            Node r = not();
            left = v -> truth(l.apply(v)) && truth(r.apply(v));
        }
        return left;
    }

    private Node not() {
        if (take("not", "!")) {
            Node inner = not();
            return v -> !truth(inner.apply(v));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = operand();
        if (take("is")) {
            boolean negate = take("not");
            expect("null");
            return v -> (left.apply(v) == null) != negate;
        }
        boolean negate = take("not");
        if (take("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            do {
                items.add(operand());
            } while (take(","));
            expect(")");
            return v -> {
                Object value = left.apply(v);
                boolean found = items.stream().anyMatch(item -> compare(value, item.apply(v)) == 0);
                return found != negate;
            };
        }
        if (take("like")) {
            Node pattern = operand();
            return v -> {
                Object value = left.apply(v);
                Object p = pattern.apply(v);
                boolean match = value != null && p != null && String.valueOf(value).matches(likeRegex(String.valueOf(p)));
                return match != negate;
            };
        }
        if (negate) {
            throw new IllegalArgumentException("Expected in or like after not in " + text);
        }
        String op = peek();
        if (take("=", "==", "!=", "<>", ">", "<", ">=", "<=")) {
            Node right = operand();
            return v -> {
                Object a = left.apply(v);
                Object b = right.apply(v);
                switch (op) {
                    case "=":
                    case "==":
                        return compare(a, b) == 0;
                    case "!=":
                    case "<>":
                        return compare(a, b) != 0;
                    default:
                        if (a == null || b == null) {
                            return false;
                        }
                        int c = compare(a, b);
                        return op.equals(">") ? c > 0 : op.equals("<") ? c < 0 : op.equals(">=") ? c >= 0 : c <= 0;
                }
            };
        }
        return left;
    }

    private Node operand() {
        if (take("-")) {
            Node inner = operand();
            return v -> number(inner.apply(v)).negate();
        }
        return primary();
    }

    private Node primary() {
        if (take("(")) {
            Node inner = or();
            expect(")");
            return inner;
        }
        String token = peek();
        if (token.isEmpty()) {
            throw new IllegalArgumentException("Unexpected end of " + text);
        }
        pos++;
        char first = token.charAt(0);
        if (first == '\'' || first == '"') {
            String value = token.substring(1, token.length() - 1);
            return v -> value;
        }
        if (Character.isDigit(first)) {
            BigDecimal value = new BigDecimal(token);
            return v -> value;
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            Boolean value = Boolean.valueOf(token);
            return v -> value;
        }
        if (token.equalsIgnoreCase("null")) {
            return v -> null;
        }
        if (!Character.isLetter(first) && first != '_' && first != '$') {
            throw new IllegalArgumentException("Unexpected '" + token + "' in " + text);
        }
        if (take("(")) {
            return function(token.toUpperCase());
        }
        vars.add(token);
        return v -> v.apply(token);
    }

    private Node function(String name) {
        List<Node> args = new ArrayList<>();
        if (!take(")")) {
            do {
                args.add(or());
            } while (take(","));
            expect(")");
        }
        switch (name) {
            case "AND":
                return v -> args.stream().allMatch(a -> truth(a.apply(v)));
            case "OR":
                return v -> args.stream().anyMatch(a -> truth(a.apply(v)));
            case "NOT":
                return v -> !truth(args.get(0).apply(v));
            case "IF":
                return v -> truth(args.get(0).apply(v)) ? args.get(1).apply(v) : args.size() > 2 ? args.get(2).apply(v) : Boolean.FALSE;
            default:
                throw new IllegalArgumentException("Unknown function " + name + " in " + text);
        }
    }

    // ---- values

    private static String likeRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return number(value).signum() != 0;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value) || "1".equals(value);
        }
        return value != null;
    }

    private static BigDecimal number(Object value) {
        Object v = plain(value);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(String.valueOf(v).trim());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Collection && ((Collection<?>) value).size() == 1) {
            return plain(((Collection<?>) value).iterator().next());
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return number(a).compareTo(number(b));
            } catch (NumberFormatException e) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
