/*
 * Checks imported base data values against data-rule permissions. validate first flattens the
 * container's data-rule map into a set of entity#field keys, and checkData sends on only the JSON
 * values whose entity and level-one field key form one of those keys. checkBaseDataBD fetches the
 * allowed values for the form, entity and field, and writes a row error with code 24 when the
 * value's id is absent. Errors are built the same way as in EntryControlledBDValidator.
 */
package kd.hrmp.hies.multientry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

/**
 * 数据规则范围校验器
 */
@ExcludeFromJacocoGeneratedReport
public class EntryDataRuleBDPermValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryDataRuleBDPermValidator.class);

    @Override
    public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        BaseDataContainer baseDataContainer = this.getDataValidateParams().getBaseDataContainer();

        // Only the keys of the inner maps are kept and the outer keys are dropped; these keys are
        // compared with the entity#field strings built in checkData.
        Set<String> baseDataSet = new HashSet<>();
        baseDataContainer.getAllDataRulePermBasedata().values()
                .forEach(item -> item.entrySet().forEach(entry -> baseDataSet.add(entry.getKey())));

        for (EntryImptBillData billData : billDataList) {
            billData.getData().values()
                    .forEach(json -> this.checkData(importLog, billData, baseDataContainer, baseDataSet, json));
        }
    }

    /***
     * 校验配置了数据规则的基础资料字段
     */
    private void checkData(ImportLog importLog, EntryImptBillData billData, BaseDataContainer baseDataContainer,
        Set<String> baseDataSet, Object json) {
        ((JSONObject)json).values().forEach(bdJson -> {
            if (bdJson instanceof JSONObject) {
                JSONObject bdObj = (JSONObject) bdJson;
                String basedataFieldKey = bdObj.getString("$basedataFieldKey");
                // The key joins the entity with the level-one field key; for entity E and
                // level-one key F it is "E#F".
                String key = bdObj.getString("$basedataentity") + '#' + MethodUtil.getLevelOneKey(basedataFieldKey);
                if (baseDataSet.contains(key)) {
                    this.checkBaseDataBD(importLog, billData, baseDataContainer, (JSONObject) bdJson);
                }
            } else if (bdJson instanceof JSONArray) {
                // For an array, only the first element's entity and field key decide whether the
                // whole array is checked.
                JSONObject firstBd = ((JSONArray) bdJson).getJSONObject(0);
                String basedataFieldKey = firstBd.getString("$basedataFieldKey");
                String key = firstBd.getString("$basedataentity") + '#' + MethodUtil.getLevelOneKey(basedataFieldKey);
                if (baseDataSet.contains(key)) {
                    JSONArray basedataJsonArray = (JSONArray) bdJson;
                    basedataJsonArray.forEach(jsonObject -> this.checkBaseDataBD(importLog, billData, baseDataContainer,
                        (JSONObject) jsonObject));
                }
            }
        });
    }

    /***
     * 数据规则权限校验
     */
    private void checkBaseDataBD(ImportLog importLog, EntryImptBillData billData, BaseDataContainer baseDataContainer,
        JSONObject basedata) {
        EntryImportContext importContext = this.getDataValidateParams().getImportStarter().getImportContext();
        String field = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        // The allowed set is looked up again for every value; a null set means no data rule
        // applies to this form, entity and field, so no error is raised.
        Set<Object> dataRulePermBasedata = baseDataContainer.getDataRulePermBasedata(importContext.getFormId(),
            basedata.getString("$basedataentity"), field);
        LOGGER.info("EntryDataRuleBDPermValidator.checkBaseDataBD_fieldKey:{}", field);
        // The raw "id" value is tested with contains, which compares it to the set's elements with
        // equals.
        if (dataRulePermBasedata != null && !dataRulePermBasedata.contains(basedata.get("id"))) {
            LOGGER.info("EntryDataRuleBDPermValidator.checkBaseDataBD(),baseDataNum:{},id:{}",
                basedata.getString("$basedataentity"), basedata.get("id"));
            String cellIndex = this.getCellIndex(basedata.getString("$basedataFieldKey"));
            Map<String, Map<String, Object>> bdFieldMainPropName =
                importContext.getBdFieldMainPropName().get(this.currentEntryKey);
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(field);
            String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext,this.currentEntryKey,field);
            // Uses error code 24 with the same arguments as the controlled check: cell index, cell
            // name and the lookup text from getPutWhereKey.
            DataValidateServiceHelper.writeRowErrorLog(24, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                billData.getStartIndex(), new Object[] {
                cellIndex, getCellName(cellIndex,field),
                    getPutWhereKey(basedata, baseDataFormat, fieldMainPropName, billData.getData(),this.getExtF7UniqueVal(field),this.getExtF7UniqueValFieldMap(field),this.getF7ExtFieldUseKey(field))});
        }
    }

}
