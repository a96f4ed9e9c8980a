// Stand-in for the platform class kd.hr.hies.common.util.ExportUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ExportUtil {

    private ExportUtil() {
    }

    /** Number and name property names of a base data entity: {"number": ..., "name": ...}. */
    public static Map<String, String> getF7NameAndNumber(String baseEntityId) {
        Map<String, Object> mainProp = HRPersonUtil.isHRPersonEntity(baseEntityId)
                ? HRPersonUtil.getHRPersonMainProp(baseEntityId) : MethodUtil.getBdMainProp(baseEntityId);
        Map<String, String> map = new HashMap<>(4);
        map.put("number", (String) mainProp.get("number"));
        map.put("name", (String) mainProp.get("name"));
        return map;
    }

    /**
     * The fields to select for a base data list: the number and name fields, then the configured
     * code-table fields (comma separated, may be null), without repeats.
     */
    public static LinkedHashSet<String> getF7DisplayField(String sheetBdFields, Map<String, String> nameAndNumber,
            String logKey) {
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        addField(fields, nameAndNumber.get("number"));
        addField(fields, nameAndNumber.get("name"));
        if (sheetBdFields != null) {
            Arrays.stream(sheetBdFields.split(",")).forEach(field -> addField(fields, field));
        }
        return fields;
    }

    private static void addField(LinkedHashSet<String> fields, String field) {
        if (field != null && !field.trim().isEmpty()) {
            fields.add(field.trim());
        }
    }

    /** How many base data rows to fetch: 0 for none; with checkCount at most maxShowNum. */
    public static int getF7Count(String entityId, String baseEntityId, IDataEntityProperty prop,
            LinkedHashSet<String> selectFields, String orderBys, String numberField, int maxShowNum, QFilter[] filters,
            String logKey, Map<String, Integer> countCache, StringBuilder performance, boolean checkCount) {
        String cacheKey = baseEntityId + "&" + Arrays.toString(filters);
        Integer total = countCache == null ? null : countCache.get(cacheKey);
        if (total == null) {
            total = Store.query(baseEntityId, filters).length;
            if (countCache != null) {
                countCache.put(cacheKey, total);
            }
        }
        if (performance != null) {
            performance.append(",count=").append(total);
        }
        return checkCount && maxShowNum > 0 ? Math.min(total, maxShowNum) : total;
    }

    /**
     * The first count base data rows matching the filters, ordered by orderBys ("field [asc|desc]",
     * comma separated), or by the number field when none is given.
     */
    public static DynamicObject[] getF7Data(String baseEntityId, int count, LinkedHashSet<String> selectFields,
            String orderBys, String numberField, QFilter[] filters, String logKey, StringBuilder performance) {
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(Store.query(baseEntityId, filters)));
        String order = orderBys == null || orderBys.trim().isEmpty() ? numberField : orderBys;
        Comparator<DynamicObject> comparator = null;
        if (order != null) {
            for (String part : order.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                String field = words[0];
                Comparator<DynamicObject> next = (a, b) -> compareValues(valueOf(a, field), valueOf(b, field));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                comparator = comparator == null ? next : comparator.thenComparing(next);
            }
        }
        if (comparator != null) {
            rows.sort(comparator);
        }
        int size = count < 0 ? rows.size() : Math.min(count, rows.size());
        return rows.subList(0, size).toArray(new DynamicObject[0]);
    }

    private static Object valueOf(DynamicObject row, String field) {
        try {
            Object value = row.get(field);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * The base data query result as the template writers read it: "isHRPerson", "numberField",
     * "nameField", "resultDyObjs" (cut to maxShowNum when checkCount) and "selectFields" (comma
     * separated).
     */
    public static Map<String, Object> getF7Result(boolean checkCount, int maxShowNum, DynamicObject[] rows,
            Map<String, String> nameAndNumber, String baseEntityId, LinkedHashSet<String> selectFields, String logKey,
            StringBuilder performance) {
        DynamicObject[] result = rows == null ? new DynamicObject[0] : rows;
        if (checkCount && maxShowNum > 0 && result.length > maxShowNum) {
            result = Arrays.copyOf(result, maxShowNum);
        }
        Map<String, Object> map = new HashMap<>(8);
        map.put("isHRPerson", HRPersonUtil.isHRPersonEntity(baseEntityId));
        map.put("numberField", nameAndNumber.get("number"));
        map.put("nameField", nameAndNumber.get("name"));
        map.put("resultDyObjs", result);
        map.put("selectFields", selectFields == null ? "" : String.join(",", selectFields));
        return map;
    }

    /**
     * The text of a base data value for a cell. A column of one sub-property ("dept.number",
     * "dept.name", "dept.id") gets that property; otherwise the format decides: "number",
     * "name", "id", or "number##name" ("number_name", the default).
     */
    public static String assembleBasedataDisplayName(DynamicObject refObj, String format, String columnKey) {
        if (refObj == null) {
            return "";
        }
        String sub = columnKey != null && columnKey.contains(".") ? MethodUtil.getLastKey(columnKey) : null;
        if ("id".equals(sub) || "id".equalsIgnoreCase(format) && sub == null) {
            Object pk = refObj.getPkValue();
            return pk == null ? "" : String.valueOf(pk);
        }
        if (sub != null && refObj.containsProperty(sub)) {
            return nullToEmpty(refObj.getString(sub));
        }
        String numberKey = "number";
        String nameKey = "name";
        if (refObj.getDataEntityType() instanceof BasedataEntityType) {
            BasedataEntityType type = (BasedataEntityType) refObj.getDataEntityType();
            numberKey = type.getNumberProperty();
            nameKey = type.getNameProperty();
        }
        String number = refObj.containsProperty(numberKey) ? nullToEmpty(refObj.getString(numberKey)) : "";
        String name = refObj.containsProperty(nameKey) ? nullToEmpty(refObj.getString(nameKey)) : "";
        if ("number".equalsIgnoreCase(format)) {
            return number;
        }
        if ("name".equalsIgnoreCase(format)) {
            return name;
        }
        return number + "##" + name;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
