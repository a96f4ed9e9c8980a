/*
 * Event arguments raised after the raw import data is parsed. The parsed bill data starts null and
 * is attached with setData, so plugins can read or replace it.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "原始数据解析后事件参数")
public class AfterParseBillDataEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 1094732921224916134L;

    private EntryImptBillData data;

    public EntryImptBillData getData() {
        return data;
    }

    public void setData(EntryImptBillData data) {
        this.data = data;
    }

    public AfterParseBillDataEventArgs(EntryImportContext context, String entryKey) {
        super(context, entryKey);
    }
}
