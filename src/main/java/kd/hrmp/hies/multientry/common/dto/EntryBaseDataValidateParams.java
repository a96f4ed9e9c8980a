/*
 * Holds the inputs that entry base-data validation reads: the must-fill properties for each
 * entity, a BaseDataContainer cache, the tel and email fields to format, date and time range field
 * pairs, marks, a country-to-area-code lookup, per-entity sets of fields with no permission,
 * template default values and the popup F7 mapping tables. Most members are plain getters and
 * setters that store the caller's own references. The format lists and the permission map are
 * instead built up lazily through add and set calls. The class is abstract, so it is always used
 * through a subclass.
 */
package kd.hrmp.hies.multientry.common.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

/**
 * 基础数据校验详细参数
 */
public abstract class EntryBaseDataValidateParams {
    // 必填字段
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields;
    //基础数据缓存信息
    private BaseDataContainer baseDataContainer;
    //需要格式化的电话字段
    private List<String> needFormatTelFields;
    //需要格式化的邮箱字段
    private List<String> needFormatEmailFields;
    //日期范围校验所需字段
    private Map<String, String> dateRangeFields;
    //时间范围校验所需字段
    private Map<String, String> timeRangeFields;
    //需要做标记的字段
    private Map<String, String> marksMap;
    //国家对应国家/地区代码
    private Map<String, String> countryToAreaCode;
    //无字段权限数据包 key:实体
    private Map<String, Set<String>> nonFieldPermMap;
    // 自定义扩展参数
    private Object customParam;
    // 模板默认值数据包
    private JSONObject tplFieldDefValue;
    // 弹窗F7字段使用关键字替换包
    private Map<String, String> f7ExtFieldUseKeyMap;
    // 弹窗F7字段基础资料唯一值包
    private Map<String, String> f7ExtUniqueValMap;
    // 弹窗F7字段表格及字段对应字段k表格id value表格字段id
    private Map<String, Map<String, String>> f7ExtUniqueValFieldMap;

    /**
     * Created eagerly with initial capacity 16, so getDataHashCode returns null only after
     * setDataHashCode(null); the outer key is a String and each inner map is keyed by Long.
     */
    private Map<String, Map<Long, Object>> dataHashCode = new HashMap<>(16);

    public Map<String, Map<Long, Object>> getDataHashCode() {
        return dataHashCode;
    }

    public void setDataHashCode(Map<String, Map<Long, Object>> dataHashCode) {
        this.dataHashCode = dataHashCode;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    public List<String> getNeedFormatTelFields() {
        return needFormatTelFields;
    }

    /**
     * Creates the list on the first call and then appends, so fields from several calls accumulate
     * and duplicates are kept; before any call the getter returns null, and passing a null list
     * makes addAll throw NullPointerException.
     */
    public void addNeedFormatTelFields(List<String> needFormatTelFields) {
        if (this.needFormatTelFields == null) {
            this.needFormatTelFields = new ArrayList<>();
        }
        this.needFormatTelFields.addAll(needFormatTelFields);
    }

    public List<String> getNeedFormatEmailFields() {
        return needFormatEmailFields;
    }

    /**
     * Same lazy create-then-append rule as the tel list: adding [a] and then [a, b] leaves [a, a,
     * b].
     */
    public void addNeedFormatEmailFields(List<String> needFormatEmailFields) {
        if (this.needFormatEmailFields == null) {
            this.needFormatEmailFields = new ArrayList<>();
        }
        this.needFormatEmailFields.addAll(needFormatEmailFields);
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    /**
     * Returns a fresh empty set only while no entity has been registered at all; once the map
     * exists, an entity never passed to setNonFieldPermMap yields null, so callers must handle
     * both an empty set and null.
     */
    public Set<String> getNonFieldPermMap(String entityNum) {
        if (nonFieldPermMap == null) {
            return new HashSet<>();
        }
        return nonFieldPermMap.get(entityNum);
    }

    /**
     * Stores one entity's set rather than replacing the whole map: the map is created on first
     * use, and a repeat call for the same entity overwrites the earlier set.
     */
    public void setNonFieldPermMap(String entityNum, Set<String> nonFieldPermMap) {
        if (this.nonFieldPermMap == null) {
            this.nonFieldPermMap = new HashMap<>();
        }
        this.nonFieldPermMap.put(entityNum, nonFieldPermMap);
    }

    public Map<String, String> getDateRangeFields() {
        return dateRangeFields;
    }

    public void setDateRangeFields(Map<String, String> dateRangeFields) {
        this.dateRangeFields = dateRangeFields;
    }

    public Map<String, String> getTimeRangeFields() {
        return timeRangeFields;
    }

    public void setTimeRangeFields(Map<String, String> timeRangeFields) {
        this.timeRangeFields = timeRangeFields;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    public Map<String, String> getMarksMap() {
        return marksMap;
    }

    public void setMarksMap(Map<String, String> marksMap) {
        this.marksMap = marksMap;
    }

    public JSONObject getTplFieldDefValue() {
        return tplFieldDefValue;
    }

    public void setTplFieldDefValue(JSONObject tplFieldDefValue) {
        this.tplFieldDefValue = tplFieldDefValue;
    }

    public Map<String, String> getF7ExtFieldUseKeyMap() {
        return f7ExtFieldUseKeyMap;
    }

    public void setF7ExtFieldUseKeyMap(Map<String, String> f7ExtFieldUseKeyMap) {
        this.f7ExtFieldUseKeyMap = f7ExtFieldUseKeyMap;
    }

    public Map<String, String> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, String> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValFieldMap() {
        return f7ExtUniqueValFieldMap;
    }

    public void setF7ExtUniqueValFieldMap(Map<String, Map<String, String>> f7ExtUniqueValFieldMap) {
        this.f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
    }
}
