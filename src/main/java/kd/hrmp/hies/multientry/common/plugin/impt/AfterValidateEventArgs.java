/*
 * Carries the bill data that has come through validation to after-validate handlers, along with
 * the import context and entry key that the base class unpacks.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;

import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "数据校验完成后事件参数")
public class AfterValidateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 115955665623375603L;

    /**
     * 校验后的单据数据
     */
    private List<EntryImptBillData> billDatas;

    /**
     * Shared values such as ext params, form id and form view come from the context through the
     * base class, and billDatas stays null until setBillDatas is called.
     */
    public AfterValidateEventArgs(EntryImportContext context, String entryKey) {
        super(context, entryKey);
    }

    public List<EntryImptBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<EntryImptBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
