// Stand-in engine: a data set read row by row from a list of flat data entities.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/** The rows of a query result (Store.select) as a DataSet; columns by index or by name. */
public final class Rows implements DataSet {

    private final List<DynamicObject> rows;
    private int next;

    public Rows(List<DynamicObject> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return new FlatRow(rows.get(next++));
    }

    /** The rows not yet read, as a data set of its own. */
    @Override
    public DataSet copy() {
        return new Rows(rows.subList(next, rows.size()));
    }

    /** The rows not yet read that meet the expression (as QFilter.tryConvertToAlgoExpression writes it). */
    @Override
    public DataSet filter(String expression) {
        QFilter filter = Filters.parse(expression);
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject row : rows.subList(next, rows.size())) {
            if (Filters.matches(row, filter)) {
                kept.add(row);
            }
        }
        return new Rows(kept);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    private static final class FlatRow implements Row {
        private final DynamicObject obj;

        private FlatRow(DynamicObject obj) {
            this.obj = obj;
        }

        @Override
        public Object get(int index) {
            return obj.get(index);
        }

        @Override
        public Object get(String field) {
            if (obj.containsProperty(field)) {
                return obj.get(field);
            }
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                if (p.getName().equalsIgnoreCase(field)) {
                    return obj.get(p.getName());
                }
            }
            throw new IllegalArgumentException("The data set has no field " + field);
        }

        @Override
        public Long getLong(int index) {
            return toLong(get(index));
        }

        @Override
        public Long getLong(String field) {
            return toLong(get(field));
        }

        private static Long toLong(Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            if (v instanceof DynamicObject) {
                return toLong(((DynamicObject) v).getPkValue());
            }
            String s = v.toString().trim();
            return s.isEmpty() ? null : Long.valueOf(s);
        }
    }
}
