// Stand-in for the platform class kd.bos.mvc.list.ListDataProvider, written from this project's calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

/** Loads the rows of a list page: the list entity's stored objects that pass its filters, in its order. */
public class ListDataProvider {

    private String entityNumber;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** Sets what the list shows (the list engine calls this before getData). */
    public void setListQuery(String entityNumber, List<QFilter> filters, String orderBy) {
        this.entityNumber = entityNumber;
        this.filters = filters == null ? new ArrayList<>() : filters;
        this.orderBy = orderBy;
    }

    /** Rows start.. of the list, at most limit of them (all when limit is not positive). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] found = Store.query(entityNumber, filters.toArray(new QFilter[0]));
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(found));
        Comparator<DynamicObject> order = order(orderBy);
        if (order != null) {
            rows.sort(order);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(
                rows.isEmpty() ? null : rows.get(0).getDynamicObjectType(), null);
        int end = limit > 0 ? (int) Math.min(rows.size(), (long) start + limit) : rows.size();
        for (int i = Math.max(0, start); i < end; i++) {
            result.add(rows.get(i));
        }
        return result;
    }

    /** "number desc, name" as a comparator; null for no order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> {
                Object x = value(a, field);
                Object y = value(b, field);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                if (x instanceof Comparable && x.getClass().isInstance(y)) {
                    return ((Comparable) x).compareTo(y);
                }
                return x.toString().compareTo(y.toString());
            };
            if (desc) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    private static Object value(DynamicObject row, String field) {
        try {
            Object v = row.get(field);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
