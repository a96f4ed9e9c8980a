/*
 * Flags rows that repeat an earlier row of the same entry by comparing 64-bit hashes of each row's
 * JSON text, and reports code 38 citing the start index of the first occurrence.
 */
package kd.hrmp.hies.multientry.core.validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

public class EntryRepeatDataValidator extends InnerEntryValidateHandler {

    @Override
    public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // The hash store is kept per entry key in the validate params, so it spans repeated calls.
        // The key is taken from the first bill, so all bills in one list are counted under it.
        Map<Long, Object> dataHashCode = this.getDataValidateParams().getDataHashCode()
                .computeIfAbsent(billDataList.get(0).getEntryKey(), k -> new HashMap<>());
        for (EntryImptBillData billData : billDataList) {
            billData.getData().forEach((key, value) -> {
                        // Only identical JSON text is caught; rows equal in content but serialized
                        // differently hash differently.
                        long hashCode = MethodUtil.get64BitHash(value.toString());
                        if (dataHashCode.containsKey(hashCode)) {
                            DataValidateServiceHelper.writeRowErrorLog(38, importLog,
                                    billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                                    billData.getStartIndex(), new Object[]{
                                            dataHashCode.get(hashCode)
                                    });
                        } else {
                            // Only the first occurrence is stored, so later duplicates all cite
                            // that row.
                            dataHashCode.put(hashCode, billData.getStartIndex());
                        }
                    }
            );
        }
    }
}
