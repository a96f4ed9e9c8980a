/*
 * Export-side version of the after-query base data arguments. It adds no fields and is the
 * parameter type of afterQueryRefBd on the export plugin interface.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

/**
 * 导出数据写入前 F7 基础资料查询后事件参数
 */
@SdkPublic(scriptName = "F7基础资料查询后事件参数")
public class AfterQueryRefBdEventArgs extends EntryBaseAfterQueryRefBdEventArgs {

    private static final long serialVersionUID = 2724993984404980308L;


    public AfterQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }
}
