// Stand-in for the platform class kd.bos.orm.query.QFilter, written from this project's calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A query condition "property cp value" (cp: =, !=, >, <, in, not in, like, ...) with further
 * conditions joined to it by and/or. Its serialized form is JSON and round-trips; collection
 * values come back as lists.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Joins the filter with "and"; returns this filter. */
    public QFilter and(QFilter filter) {
        nests.add(new Nest("and", filter));
        return this;
    }

    /** Joins the filter with "or"; returns this filter. */
    public QFilter or(QFilter filter) {
        nests.add(new Nest("or", filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The conditions joined to this one, in the order they were joined. */
    public List<Nest> getNests() {
        return nests;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    /** The condition as an expression text, e.g. {@code id in (1,2) and name like 'a%'}. */
    public String tryConvertToAlgoExpression() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(literal(value));
        for (Nest nest : nests) {
            sb.insert(0, '(').append(") ").append(nest.op).append(" (")
                    .append(nest.filter.tryConvertToAlgoExpression()).append(')');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return tryConvertToAlgoExpression();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", JSON.toJSON(value));
        if (!nests.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Nest nest : nests) {
                JSONObject item = new JSONObject(true);
                item.put("op", nest.op);
                item.put("filter", nest.filter.toJson());
                array.add(item);
            }
            json.put("nests", array);
        }
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        JSONArray array = json.getJSONArray("nests");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                filter.nests.add(new Nest(item.getString("op"), fromJson(item.getJSONObject("filter"))));
            }
        }
        return filter;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            StringJoiner joiner = new StringJoiner(",", "(", ")");
            for (Object item : items) {
                joiner.add(literal(item));
            }
            return joiner.toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /** A condition joined by "and" or "or". */
    public static final class Nest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        private Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
