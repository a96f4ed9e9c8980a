// Stand-in for the platform class kd.hr.impt.core.validate.dto.BaseDataWrapping, written from this project's calls.
package kd.hr.impt.core.validate.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.util.HRPersonUtil;

/**
 * Collects, for one base-data field of one entity, the values of all imported rows (by match
 * key) so that they can be looked up with one query.
 */
public class BaseDataWrapping {

    private final IBasedataField prop;
    private final LinkedHashSet<String> selectFields;
    private final String baseDataFormat;
    /** match key -> the value's fields (number, name, extension values; "$..." keys are markers). */
    private final Map<Object, JSONObject> whereMap = new LinkedHashMap<>();
    private final List<Map<String, Object>> sourceCondition = new ArrayList<>();
    private final Set<Object> useOrgValue = new LinkedHashSet<>();
    private String useOrgFieldKey;
    private String useOrgEntityNum;
    private boolean baseDataCtrl;
    private boolean allowDisableData;
    private String[] extF7UniqueVal;
    private String f7ExtFieldUseKey;
    private MainEntityType entityType;
    private String baseDataEntityNum;
    private String appId;
    private String mainFormId;
    private QFilter bdRefPermQFilters;

    public BaseDataWrapping(IBasedataField prop, LinkedHashSet<String> selectFields, String baseDataFormat) {
        this.prop = prop;
        this.selectFields = selectFields;
        this.baseDataFormat = baseDataFormat;
    }

    public void putWhere(Object key, JSONObject value) {
        whereMap.put(key, value);
    }

    /**
     * Filters that find the records of all collected values not yet in the container: per value,
     * all its base-data fields equal (values joined with or); disabled records are excluded unless
     * allowed. Null when there is nothing to look up.
     */
    public QFilter[] getQFiltrs(BaseDataContainer container) {
        String mainEntity = entityType == null ? null : entityType.getName();
        boolean personProp = !whereMap.isEmpty() && isHRPersonProp();
        QFilter condition = null;
        for (Map.Entry<Object, JSONObject> entry : whereMap.entrySet()) {
            if (container != null
                && container.getBaseDataDy(mainEntity, baseDataEntityNum, prop.getName(), entry.getKey()) != null) {
                continue;
            }
            QFilter one = null;
            for (Map.Entry<String, Object> field : entry.getValue().entrySet()) {
                String fieldKey = field.getKey();
                Object value = field.getValue();
                if (fieldKey.startsWith("$") || value == null || value.toString().isEmpty()
                    || selectFields == null || !selectFields.contains(fieldKey)) {
                    continue;
                }
                if (personProp) {
                    fieldKey = HRPersonUtil.getHRPersonQueryF7Key(fieldKey, baseDataEntityNum);
                }
                QFilter filter = new QFilter(fieldKey, "=", value);
                one = one == null ? filter : one.and(filter);
            }
            if (one != null) {
                condition = condition == null ? one : condition.or(one);
            }
        }
        if (condition == null) {
            return null;
        }
        if (allowDisableData) {
            return new QFilter[]{condition};
        }
        return new QFilter[]{condition, new QFilter("enable", "=", "1")};
    }

    public LinkedHashSet<String> getSelectFields() {
        return selectFields;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public IBasedataField getProp() {
        return prop;
    }

    public boolean isHRPersonProp() {
        return HRPersonUtil.isHRPersonEntity(baseDataEntityNum);
    }

    /** Adds a use-org value (an org id, or the match key of an org given in the row). */
    public void setUseOrgValue(Object value) {
        if (value != null) {
            useOrgValue.add(value);
        }
    }

    public Set<Object> getUseOrgValue() {
        return useOrgValue;
    }

    public String getUseOrgFieldKey() {
        return useOrgFieldKey;
    }

    public void setUseOrgFieldKey(String useOrgFieldKey) {
        this.useOrgFieldKey = useOrgFieldKey;
    }

    public String getUseOrgEntityNum() {
        return useOrgEntityNum;
    }

    public void setUseOrgEntityNum(String useOrgEntityNum) {
        this.useOrgEntityNum = useOrgEntityNum;
    }

    public boolean isBaseDataCtrl() {
        return baseDataCtrl;
    }

    public void setBaseDataCtrl(boolean baseDataCtrl) {
        this.baseDataCtrl = baseDataCtrl;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    public void setExtF7UniqueVal(String[] extF7UniqueVal) {
        this.extF7UniqueVal = extF7UniqueVal;
    }

    public void setF7ExtFieldUseKey(String f7ExtFieldUseKey) {
        this.f7ExtFieldUseKey = f7ExtFieldUseKey;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getBaseDataEntityNum() {
        return baseDataEntityNum;
    }

    public void setBaseDataEntityNum(String baseDataEntityNum) {
        this.baseDataEntityNum = baseDataEntityNum;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    /** Reference-permission filter of the field; null when none is set (no restriction). */
    public QFilter getBDRefPermQFilters() {
        return bdRefPermQFilters;
    }
}
