/*
 * Checks that base data values in imported entry rows fall within the controlled permission table.
 * validate walks each bill's data map, and checkData picks out the JSON values marked with
 * "$basedataentity" and "$isBaseDataCtrl", either single objects or arrays. checkControlledRefBD
 * looks up the allowed id set by entity and use org, falling back to the current user id. An id
 * outside the set writes a row error with code 7 covering the bill's row range. It relies on
 * currentEntryKey and the cell helpers inherited from InnerEntryValidateHandler.
 */
package kd.hrmp.hies.multientry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.util.EntryImportUtil;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;

/**
 *基础资料控制范围校验器
 */
public final class EntryControlledBDValidator extends InnerEntryValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(EntryControlledBDValidator.class);

    @Override
    public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {
        // A null or empty list returns at once, without touching the container or the log.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        BaseDataContainer baseDataContainer = this.getDataValidateParams().getBaseDataContainer();
        for (EntryImptBillData billData : billDataList) {
            // Each value in getData() is cast to JSONObject in checkData, so every value of the
            // data map must be a JSON object of fields.
            billData.getData().values()
                    .forEach(json -> this.checkData(importLog, billData, baseDataContainer, json));
        }
    }

    /***
     * 校验受控基础资料字段
     */
    private void checkData(ImportLog importLog, EntryImptBillData billData, BaseDataContainer baseDataContainer, Object json) {
        ((JSONObject) json).values().forEach(bdJson -> {
            if (bdJson instanceof JSONObject) {
                String val = ((JSONObject) bdJson).getString("$basedataentity");
                if (HRStringUtils.isNotEmpty(val) && ((JSONObject) bdJson).containsKey("$isBaseDataCtrl")) {
                    this.checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) bdJson);
                }
            } else if (bdJson instanceof JSONArray) {
                // For an array, only the first element's markers decide whether the field is
                // checked, and then every element is checked one by one.
                String val = ((JSONArray) bdJson).getJSONObject(0).getString("$basedataentity");
                if (HRStringUtils.isNotEmpty(val)
                        && ((JSONArray) bdJson).getJSONObject(0).containsKey("$isBaseDataCtrl")) {
                    JSONArray basedataJsonArray = (JSONArray) bdJson;
                    basedataJsonArray.forEach(jsonObject -> this.checkControlledRefBD(importLog, billData,
                            baseDataContainer, (JSONObject) jsonObject));
                }
            }
        });
    }

    /***
     * 只能选择使用组织范围内的基础资料
     */
    private void checkControlledRefBD(ImportLog importLog, EntryImptBillData billData, BaseDataContainer baseDataContainer,
                                      JSONObject basedata) {
        String baseDataEntity = basedata.getString("$basedataentity");
        Long useOrgId = basedata.getLong("$useOrgId");
        Long bdId = basedata.getLong("id");
        // A missing use org is replaced by 0, so the lookup below still runs, with 0 as the org
        // key.
        if(useOrgId == null){
            useOrgId = 0L;
            LOGGER.info(this.getClass().getSimpleName()+"_checkControlledRefBD(),useOrgId is null,basedata:{}",basedata);
        }
        if (HRStringUtils.isBlank(baseDataEntity)) {
            LOGGER.info(this.getClass().getSimpleName()+"_checkControlledRefBD(),baseDataEntity is null,basedata:{}",basedata);
            return;
        }
        LOGGER.info(this.getClass().getSimpleName()+"_checkControlledRefBD(),entityNumber:{},useOrgId:{},bdId:{}",baseDataEntity,useOrgId,bdId);
        // A null result means the table has no entry under that org, and the same table is then
        // queried with the current user id as the second key.
        Set<Long> controlledBDPermIds = baseDataContainer.getControlledBDPermTable(baseDataEntity, useOrgId);
        if(controlledBDPermIds==null){
            controlledBDPermIds = baseDataContainer.getControlledBDPermTable(baseDataEntity, RequestContext.get().getCurrUserId());
            LOGGER.info(this.getClass().getSimpleName()+"_checkControlledRefBD(),currUserId:{}",RequestContext.get().getCurrUserId());
        }
        // An error is raised only when a set was found, the id is not in it and the id is
        // non-zero; for example, with set {101, 102}, id 103 fails while id 0 is skipped.
        if((controlledBDPermIds != null )  && !controlledBDPermIds.contains(bdId) && bdId != 0L){
            LOGGER.info(this.getClass().getSimpleName()+"_checkControlledRefBD(),baseDataNum:{},useOrg:{},id:{}",baseDataEntity,useOrgId,bdId);
            EntryImportContext importContext = this.getDataValidateParams().getImportStarter().getImportContext();
            // The cell index comes from the full field key, while the level-one key below is used
            // to find the field's main property names and F7 format.
            String cellIndex = this.getCellIndex(basedata.getString("$basedataFieldKey"));
            Map<String, Map<String, Object>> bdFieldMainPropName = importContext.getBdFieldMainPropName().get(this.currentEntryKey);
            String field = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(field);
            String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext,this.currentEntryKey,field);
            // The bill's start index is given both as the start of the row range and as the row to
            // report; the arguments are the cell index, the cell name and the lookup text built by
            // getPutWhereKey.
            DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                    billData.getStartIndex(), new Object[]{
                    cellIndex,
                            getCellName(cellIndex,field),
                            getPutWhereKey(basedata,baseDataFormat,fieldMainPropName,billData.getData(),this.getExtF7UniqueVal(field),this.getExtF7UniqueValFieldMap(field),this.getF7ExtFieldUseKey(field))});
        }
    }

}
