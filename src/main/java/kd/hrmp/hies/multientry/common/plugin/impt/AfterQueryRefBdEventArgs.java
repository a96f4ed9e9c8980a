/*
 * Arguments for the after-reference-query event, built either from form values or from an import
 * context.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "F7基础资料查询后事件参数")
public class AfterQueryRefBdEventArgs extends EntryBaseAfterQueryRefBdEventArgs {
    private static final long serialVersionUID = 8226498618247404147L;

    /**
     * 是否是导入调用，默认值false，界面调用
     */
    private boolean isImportInvoke = false;

    public AfterQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView ,String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public AfterQueryRefBdEventArgs(EntryImportContext importContext, String entryKey) {
        super(importContext, entryKey);
    }

    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }
}
