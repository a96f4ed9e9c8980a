/*
 * Reports fields that the user has no permission to fill. For every bill group, each entry's row
 * JSON is compared with that entry key's set of restricted fields. Every restricted field present
 * in the row produces error 4, which names the field's cell index and cell name at the group's
 * start row.
 */
package kd.hrmp.hies.multientry.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * @Description 业务字段控制校验
 */
public final class EntryFieldControlValidator extends InnerEntryValidateHandler {

    @Override
    public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        for (EntryImptBillData billData : billDataList) {
            billData.getData().forEach((key, value) -> {
                Set<String> nonFieldPerm = getDataValidateParams().getNonFieldPermMap(key);
                // An entry key with no restricted fields is skipped, and returning here only moves
                // on to the next entry.
                if(nonFieldPerm == null || nonFieldPerm.size() == 0){
                    return;
                }
                getErrCollect(importLog, billData, (JSONObject)value, nonFieldPerm);
            });
        }
    }

    /**
     * A field counts as filled when its key is present in the row JSON, whatever its value.
     */
    private void getErrCollect(ImportLog importLog, EntryImptBillData billData, JSONObject rowJSON, Collection<String> nonFieldPerm){
        nonFieldPerm.forEach(field -> {
            if(rowJSON.containsKey(field)){
                String cellIndex = getCellIndex(field);
                DataValidateServiceHelper.writeRowErrorLog(4, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex, field));
            }
        });
    }
}
