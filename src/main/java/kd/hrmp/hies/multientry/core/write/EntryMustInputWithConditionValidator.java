/*
 * Checks one imported entry row against the fields whose must-input rule depends on a condition,
 * and reports each one that is required but empty. For every field in the context's conditional
 * set, validate asks HRFieldRuleHelper whether the field is required for this row, then looks for
 * a value in the row's imported JSON. A missing value is written to the import log as a row error,
 * with the Excel column index and header found by getCellIndex and getCellName. getCellIndex tries
 * several column-key forms in turn, and getCellName falls back to the field's display name when no
 * column is found.
 */
package kd.hrmp.hies.multientry.core.write;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.rule.FieldRuleHelper;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HRFieldRuleHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

/**
 * 按字段规则校验分录中带条件必录的字段
 */
public class EntryMustInputWithConditionValidator {
    private static final Log log = LogFactory.getLog(EntryMustInputWithConditionValidator.class);
    /** 导入上下文 */
    protected EntryImportContext importContext;
    /** 当前行数据 */
    private DynamicObject entryDy;
    /**当前导入数据包*/
    private EntryImptBillData billData;
    /**带条件必录字段列表*/
    protected Set<String> mustFields;

    public EntryMustInputWithConditionValidator(DynamicObject entryDy,
                                                EntryImptBillData billData,
                                                EntryImportContext importContext) {
        this.entryDy = entryDy;
        this.billData = billData;
        this.importContext = importContext;
        // The conditional field set is read from the context once, here, so validate checks the
        // set the context held at construction.
        this.mustFields = importContext.getMustInputFieldsWithCondition();
    }

    /**
     * Every field is checked and none stops the loop, so each missing field gets its own log
     * entry; with an empty field set the result is true.
     */
    public boolean validate(){
        MainEntityType mainEntityType = importContext.getEntityType();
        // The entry's own EntityType is looked up by entry key among all entities of the main
        // entity, because the rule check needs both levels.
        EntityType entityType = (EntityType)mainEntityType.getAllEntities().get(billData.getEntryKey());
        // An AtomicBoolean is used because a lambda cannot assign a local variable; any missing
        // field sets it to false for good.
        AtomicBoolean isSuccess = new AtomicBoolean(true);
        mustFields.forEach((String fieldName)->{
            // The rule is evaluated against the current row object entryDy, while the emptiness
            // test below reads the raw import JSON of the same entry.
            if(HRFieldRuleHelper.isMustInputForEntry(mainEntityType, entityType, entryDy, fieldName)){
                // Only a null value counts as missing here; any non-null value, including an empty
                // string, passes.
                if (billData.getData().getJSONObject(billData.getEntryKey()).get(fieldName) == null){
                    String cellIndex = getCellIndex(fieldName);
                    // The start index is passed both as the range start and as the row, so the
                    // error covers startIndex to endIndex of this data package.
                    DataValidateServiceHelper.writeRowErrorLog(22, importContext.getImportLog(), billData.getSheetName(), billData.getStartIndex(),
                            billData.getEndIndex(), billData.getStartIndex(), new Object[]{cellIndex, getCellName(cellIndex, fieldName)});
                    isSuccess.set(false);
                }
            }
        });

        return isSuccess.get();
    }
    /**
    * @Description 校验字段是否必录
    * @param obj
     * @param fieldName
    * @return boolean
    */
    boolean isMustInput(DynamicObject obj, String fieldName){
        // Resolves the main entity metadata from the object's own type name, then applies the
        // standard FieldRuleHelper must-input check.
        String entityId = obj.getDynamicObjectType().getName();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        boolean isMustInput = FieldRuleHelper.isMustInput(mainEntityType, obj, fieldName);
        return isMustInput;
    }

    /**
     * Description 根据字段标识获取Excel对应的列索引
     * Param fieldKey 字段标识
     * return String
     */
    protected String getCellIndex(String fieldKey) {
        // Lookup order: the plain field key; for base-data fields, the key "field.format"; then
        // "field.<current language>"; and for id keys, "<entryKey>_id". The first non-blank hit
        // wins.
        Map<String, String> cellIndexOfEntities = importContext.getCellIndexOfEntities().get(billData.getEntryKey());
        String cellIndex = (String)cellIndexOfEntities.get(fieldKey);
        // A NullPointerException from a missing per-entry map inside this block is caught and
        // logged, and cellIndex keeps whatever value it held before.
        try {
            if (HRStringUtils.isBlank(cellIndex)) {
                //基础资料字段按导入格式查找列索引
                Map<String, Map<String, Object>> entityBdFieldMainPropName = importContext.getBdFieldMainPropName()
                        .get(billData.getEntryKey());
                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(fieldKey);
                if (bdFieldMainPropName != null) {
                    String dbFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, billData.getEntryKey(), fieldKey);
                    // The import format is replaced by its main property name when
                    // bdFieldMainPropName maps it, otherwise it is kept; for example, field "org"
                    // with format "number" is tried as "org.number".
                    dbFormat = (String)bdFieldMainPropName.getOrDefault(dbFormat, dbFormat);
                    if (cellIndexOfEntities.get(fieldKey.concat(".").concat(dbFormat)) != null) {
                        cellIndex = (String)cellIndexOfEntities.get(fieldKey.concat(".").concat(dbFormat));
                    }
                }
                /**
                 * 按当前语言查找多语言字段列索引
                 */
                if (HRStringUtils.isBlank(cellIndex)) {
                    // Multilingual columns are keyed by field plus the current language, so the
                    // header chosen depends on the user's language at import time.
                    cellIndex =cellIndexOfEntities.get(fieldKey.concat(".").concat(Lang.get().toString()));
                }
                if (HRStringUtils.isBlank(cellIndex)) {
                    // Both "id" and "<entryKey>.id" resolve to the single column keyed
                    // "<entryKey>_id".
                    if ("id".equals(fieldKey) || (((String)this.billData.getEntryKey()).concat(".id")).equals(fieldKey)) {
                        cellIndex = cellIndexOfEntities.get(((String)this.billData.getEntryKey()).concat("_id"));
                    }
                }
            }
        } catch (NullPointerException exception) {
            log.info("AbstractEntryValidateHandler.getCellIndex(),fieldKey:{},cellIndexOfEntities:{}", new Object[]{fieldKey, cellIndexOfEntities});
            log.error(exception);
        }
        // A blank result is logged but still returned; getCellName then falls back to the field's
        // display name.
        if (HRStringUtils.isEmpty(cellIndex)) {
            log.error("getCellIndex方法返回null值。fieldKey=" + fieldKey);
            log.info("AbstractEntryValidateHandler.getCellIndex(),fieldKey:{},cellIndexOfEntities:{}", new Object[]{fieldKey, cellIndexOfEntities});
        }
        return cellIndex;
    }

    /**
     * Description 根据列索引获取字段名称，无列索引时取字段显示名称
     * Param fieldCellIndex 字段列索引
     * Param fieldKey 字段标识
     * return String
     */
    protected String getCellName(String fieldCellIndex, String fieldKey) {
        // With no column index, the name comes from the form's metadata using the level-one part
        // of the field key, and an unknown field yields an empty string.
        if (HRStringUtils.isEmpty(fieldCellIndex)) {
            String formId = importContext.getFormId();
            MainEntityType entityType = (MainEntityType)MetadataServiceHelper.getDataEntityType(formId);
            IDataEntityProperty property = (IDataEntityProperty)entityType.getAllFields().get(MethodUtil.getLevelOneKey(fieldKey));
            if (property != null)
                return property.getDisplayName().getLocaleValue();
            return "";
        }
        return getCellName(fieldCellIndex);
    }

    /**
     * Description 根据列索引获取字段名称
     * Param fieldCellIndex 字段列索引
     * return String
     */
    protected String getCellName(String fieldCellIndex) {
        if (HRStringUtils.isEmpty(fieldCellIndex))
            return "";
        // The header is read from the entry's index-to-name map; an index that is not in the map
        // yields null.
        Map<String, String> cellNameIndexOfEntities = importContext.getCellNameIndexOfEntities().get(billData.getEntryKey());
        return (String)cellNameIndexOfEntities.get(fieldCellIndex);
    }

}
