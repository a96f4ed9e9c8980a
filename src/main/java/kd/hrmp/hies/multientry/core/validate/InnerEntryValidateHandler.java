/*
 * Provides an entry-row validator whose validate does no checking, plus helpers for subclasses
 * that map a field key to a spreadsheet cell index and header name and that read basic-data lookup
 * settings from the injected params. setCustomParams and setCurrentEntryKey must both be called
 * before any helper, because every lookup goes through customParams' import starter context and is
 * keyed by currentEntryKey. getCellIndex tries the plain field key first, then a basic-data format
 * suffix, then the current language suffix, then an id column. getCellName turns that index into
 * header text, or falls back to the entity field's display name.
 */
package kd.hrmp.hies.multientry.core.validate;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 通用分录行数据校验器
 */
class InnerEntryValidateHandler extends InnerEntryBaseValidateHandler   {

    private static final Log LOGGER = LogFactory.getLog(InnerEntryValidateHandler.class);

    /**
     * Supplies the import starter, and through it the import context, plus the F7 extension maps;
     * it is null until setCustomParams runs, so every helper below throws NullPointerException
     * before then.
     */
    protected EntryDataValidateParams customParams;

    /**
     * Key of the entry whose per-entity maps (cell indexes, cell names, basic-data main property
     * names) are read; it also builds the entry's own id key.
     */
    protected String currentEntryKey;

    public void setCustomParams(EntryDataValidateParams customParams) {
        this.customParams = customParams;
    }

    public void setCurrentEntryKey(String currentEntryKey) {
        this.currentEntryKey = currentEntryKey;
    }

    public EntryDataValidateParams getDataValidateParams() {
        return customParams;
    }



    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * Performs no checks, so this class contributes only the lookup helpers below.
     */
    @Override
    public void validate(List<EntryImptBillData> billDataList , ImportLog importLog) {
    }


    /**
     * 通过字段key获取cellIndex
     *
     * @param fieldKey 字段key
     * @return cellIndex
     */
    protected String getCellIndex(String fieldKey) {
        EntryImportContext importContext = this.getDataValidateParams().getImportStarter().getImportContext();
        Map<String,String> cellIndexOfEntities = importContext.getCellIndexOfEntities().get(currentEntryKey);
        String cellIndex = cellIndexOfEntities.get(fieldKey);
        try{
            // The fallback chain runs only when the plain key has no column, and each later step
            // runs only if the earlier ones left cellIndex blank.
            if (HRStringUtils.isBlank(cellIndex)){
                Map<String,Map<String,Object>> entityBdFieldMainPropName = this.getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName().get(currentEntryKey);
                Map<String,Object> bdFieldMainPropName = entityBdFieldMainPropName.get(fieldKey);
                if (bdFieldMainPropName!= null) {
                    // For a basic-data field, the configured import format is mapped through the
                    // main-property-name map; if format F has no entry there, the key tried is
                    // fieldKey + "." + F.
                    String dbFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext,currentEntryKey, fieldKey);
                    //1. 若没有此属性 则用默认名称 基础资料 没名称
                    dbFormat = (String) bdFieldMainPropName.getOrDefault(dbFormat, dbFormat);
                    if (cellIndexOfEntities.get(fieldKey.concat(".").concat(dbFormat)) != null) {
                        cellIndex = cellIndexOfEntities.get(fieldKey.concat(".").concat(dbFormat));
                    }
                }
                if (HRStringUtils.isBlank(cellIndex)){
                    // Multilingual columns are keyed by the field key, a dot and the string form
                    // of the current Lang.
                    cellIndex = cellIndexOfEntities.get(fieldKey.concat(".").concat(Lang.get().toString()));
                }
                // Both the bare "id" and "<entry>.id" resolve to the column stored under
                // "<entry>_id"; for entry "e1", the key "e1.id" looks up "e1_id".
                if (HRStringUtils.isBlank(cellIndex) && ("id".equals(fieldKey) || currentEntryKey.concat(".id").equals(fieldKey) )){
                    cellIndex = cellIndexOfEntities.get(currentEntryKey.concat("_id"));
                }
            }
        } catch (NullPointerException exception){
            LOGGER.info("AbstractEntryValidateHandler.getCellIndex(),fieldKey:{},cellIndexOfEntities:{}", fieldKey, cellIndexOfEntities);
            LOGGER.error(exception);
        }
        // Null is returned rather than thrown; getCellName(String, String) covers that case with
        // the field's display name.
        if (HRStringUtils.isEmpty(cellIndex)) {
            LOGGER.error("getCellIndex方法返回null值。fieldKey=" + fieldKey);
            LOGGER.info("AbstractEntryValidateHandler.getCellIndex(),fieldKey:{},cellIndexOfEntities:{}", fieldKey, cellIndexOfEntities);
        }
        return cellIndex;
    }

    /**
     * 通过CellIndex获取单元格名称
     *
     * @param fieldCellIndex 单元格索引
     */
    protected String getCellName(String fieldCellIndex , String fieldKey) {
        // With no column, the display name of the field's level-one key is used, or an empty
        // string if the form has no such field.
        if (HRStringUtils.isEmpty(fieldCellIndex)) {
            //兜底全局变量获取不到excel表头名称时，取常规字段名称做准确提醒。
            String formId = this.getDataValidateParams().getImportStarter().getImportContext().getFormId();
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formId);
            IDataEntityProperty property = entityType.getAllFields().get(MethodUtil.getLevelOneKey(fieldKey));
            if (property != null) {
                return property.getDisplayName().getLocaleValue();
            }
            return "";
        }
        return getCellName(fieldCellIndex);
    }

    protected String getCellName(String fieldCellIndex) {
        if (HRStringUtils.isEmpty(fieldCellIndex)) {
            return "";
        }


        Map<String,String> cellNameIndexOfEntities = this.getDataValidateParams().getImportStarter().getImportContext().getCellNameIndexOfEntities().get(currentEntryKey);
        // Returns null when the index is absent from the current entry's name map.
        return cellNameIndexOfEntities.get(fieldCellIndex);
    }

    /**
     * 获取基础资料开始校验的字段查找key
     */
    protected String getF7ExtFieldUseKey(String fieldNum) {
        // Returns null both when the map is null or empty and when fieldNum has no entry.
        Map<String, String> f7ExtFieldUseKeyMap = getDataValidateParams().getF7ExtFieldUseKeyMap();

        if (!ObjectUtils.isEmpty(f7ExtFieldUseKeyMap)) {
            return f7ExtFieldUseKeyMap.get(fieldNum);
        }

        return null;

    }

    /**
     * 基础资料字段内置基础资料的唯一性字段值
     */
    protected String[] getExtF7UniqueVal(String fieldNum){
        Map<String, String> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (!ObjectUtils.isEmpty(f7UniqueValMap)){
            // Splits the configured comma-separated value for fieldNum; a null or empty map yields
            // null.
            return HRStringUtils.split(f7UniqueValMap.get(fieldNum) , true , ',');

        }
        return null;
    }

    /**
     * 基础资料字段内置基础资料的唯一性字段 及名称
     */
    protected Map<String, String> getExtF7UniqueValFieldMap(String fieldNum){
        // Never returns null; when the shared map has entries, computeIfAbsent stores the new
        // empty map under fieldNum, so later callers get and modify the same instance.
        Map<String, String> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap0 = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMap0)){
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap0.computeIfAbsent(fieldNum, val -> Maps.newHashMapWithExpectedSize(0));
        }
        return f7ExtUniqueValFieldMap;
    }
}
