// Stand-in for the platform class kd.hr.hies.common.util.HRPersonUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/** Helpers for the HR person base data (queried through the HR person query). */
public class HRPersonUtil {

    /** HR person entity to the key of its extra query column. */
    public static final Map<String, String> entityFieldKeyMap = new HashMap<>();

    private HRPersonUtil() {
    }

    public static boolean isHRPersonEntity(String entityId) {
        throw new UnsupportedOperationException("HRPersonUtil.isHRPersonEntity");
    }

    public static boolean isHRPersonEmployeeEntity(String entityId) {
        throw new UnsupportedOperationException("HRPersonUtil.isHRPersonEmployeeEntity");
    }

    /** HR person entity to the caption of its extra query column. */
    public static Map<String, String> getEntityFieldNameMap() {
        throw new UnsupportedOperationException("HRPersonUtil.getEntityFieldNameMap");
    }

    /** Column ids of the HR person query: {"number": ..., "name": ...}. */
    public static Map<String, Object> getHRPersonColumnId() {
        throw new UnsupportedOperationException("HRPersonUtil.getHRPersonColumnId");
    }

    /** Column captions of the HR person query for the entity: {"number": ..., "name": ...}. */
    public static Map<String, String> getHRPersonColumnName(String baseEntityId) {
        throw new UnsupportedOperationException("HRPersonUtil.getHRPersonColumnName");
    }

    /** Source fields of the number and name columns: {"number": ..., "name": ...}. */
    public static Map<String, String> getHRPersonQuerySourceField(String baseEntityId) {
        throw new UnsupportedOperationException("HRPersonUtil.getHRPersonQuerySourceField");
    }

    /** Number and name property names of the HR person entity: {"number": ..., "name": ...}. */
    public static Map<String, Object> getHRPersonMainProp(String baseEntityId) {
        throw new UnsupportedOperationException("HRPersonUtil.getHRPersonMainProp");
    }

    /** The HR person query key for a field of the entity. */
    public static String getHRPersonQueryF7Key(String key, String baseEntityId) {
        throw new UnsupportedOperationException("HRPersonUtil.getHRPersonQueryF7Key");
    }

    /** Whether the imported person values match the found person. */
    public static boolean validateF7(String baseEntityId, DynamicObject person, JSONObject f7Json) {
        throw new UnsupportedOperationException("HRPersonUtil.validateF7");
    }
}
