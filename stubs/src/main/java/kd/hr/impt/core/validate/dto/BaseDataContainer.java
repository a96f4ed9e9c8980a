// Stand-in for the platform class kd.hr.impt.core.validate.dto.BaseDataContainer, written from this project's calls.
package kd.hr.impt.core.validate.dto;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/** Base data found during one import, shared by the validators of all batches. */
public class BaseDataContainer {

    /** "main#bdEntity#field" -> match key -> matched records. */
    private final Map<String, Map<Object, List<DynamicObject>>> baseDataDys = new ConcurrentHashMap<>();
    private final Map<String, ConcurrentHashMap<Object, Object>> basedataIdMap = new ConcurrentHashMap<>();
    private final Map<String, ConcurrentHashMap<Object, Object>> refBillIdMap = new ConcurrentHashMap<>();
    /** "bdEntity#orgOrUserId" -> permitted base data ids. */
    private final Map<String, Set<Long>> controlledBDPermTable = new ConcurrentHashMap<>();
    private final Map<String, Long> adminDivisionMap = new ConcurrentHashMap<>();
    /** main entity -> "bdEntity#field" -> ids allowed by the data rule. */
    private final Map<String, Map<String, Set<Object>>> dataRulePermBasedata = new ConcurrentHashMap<>();

    private static String fieldKey(String mainEntity, String bdEntity, String field) {
        return mainEntity + '#' + bdEntity + '#' + field;
    }

    public void addBaseDataDy(String mainEntity, String bdEntity, String field, Object key, List<DynamicObject> dys) {
        baseDataDys.computeIfAbsent(fieldKey(mainEntity, bdEntity, field), k -> new ConcurrentHashMap<>())
            .put(key, dys);
    }

    /** The records matched under the key, or null when none were stored. */
    public List<DynamicObject> getBaseDataDy(String mainEntity, String bdEntity, String field, Object key) {
        Map<Object, List<DynamicObject>> map = baseDataDys.get(fieldKey(mainEntity, bdEntity, field));
        return map == null || key == null ? null : map.get(key);
    }

    /** All records stored for the field, by match key; currentKey is the key being looked for. */
    public Map<Object, List<DynamicObject>> getBaseDataDyMap(String mainEntity, String bdEntity, String field,
                                                            Object currentKey) {
        return baseDataDys.computeIfAbsent(fieldKey(mainEntity, bdEntity, field), k -> new ConcurrentHashMap<>());
    }

    public Map<String, ConcurrentHashMap<Object, Object>> getBasedataIdMap() {
        return basedataIdMap;
    }

    public Map<String, ConcurrentHashMap<Object, Object>> getRefBillIdMap() {
        return refBillIdMap;
    }

    public Set<Long> getControlledBDPermTable(String bdEntity, Long orgOrUserId) {
        return controlledBDPermTable.get(bdEntity + '#' + orgOrUserId);
    }

    public void setControlledBDPermTable(String bdEntity, Long orgOrUserId, Set<Long> ids) {
        controlledBDPermTable.put(bdEntity + '#' + orgOrUserId, ids);
    }

    public Map<String, Long> getAdminDivisionMap() {
        return adminDivisionMap;
    }

    public void addDataRulePermBasedata(String mainEntity, String bdEntity, String field, Set<Object> ids) {
        dataRulePermBasedata.computeIfAbsent(mainEntity, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(bdEntity + '#' + field, k -> ConcurrentHashMap.newKeySet())
            .addAll(ids);
    }

    /** The ids the data rule allows for the field, or null when no data rule was recorded for it. */
    public Set<Object> getDataRulePermBasedata(String mainEntity, String bdEntity, String field) {
        Map<String, Set<Object>> map = dataRulePermBasedata.get(mainEntity);
        return map == null ? null : map.get(bdEntity + '#' + field);
    }

    public Map<String, Map<String, Set<Object>>> getAllDataRulePermBasedata() {
        return dataRulePermBasedata;
    }
}
