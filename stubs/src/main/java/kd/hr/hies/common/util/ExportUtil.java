// Stand-in for the platform class kd.hr.hies.common.util.ExportUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class ExportUtil {

    private ExportUtil() {
    }

    /** Number and name property names of a base data entity: {"number": ..., "name": ...}. */
    public static Map<String, String> getF7NameAndNumber(String baseEntityId) {
        throw new UnsupportedOperationException("ExportUtil.getF7NameAndNumber");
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
        throw new UnsupportedOperationException("ExportUtil.getF7Count");
    }

    /** The first count base data rows matching the filters, in the given order. */
    public static DynamicObject[] getF7Data(String baseEntityId, int count, LinkedHashSet<String> selectFields,
            String orderBys, String numberField, QFilter[] filters, String logKey, StringBuilder performance) {
        throw new UnsupportedOperationException("ExportUtil.getF7Data");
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

    /** The text of a base data value for a cell: number, name, "number##name" or id. */
    public static String assembleBasedataDisplayName(DynamicObject refObj, String format, String columnKey) {
        throw new UnsupportedOperationException("ExportUtil.assembleBasedataDisplayName");
    }
}
