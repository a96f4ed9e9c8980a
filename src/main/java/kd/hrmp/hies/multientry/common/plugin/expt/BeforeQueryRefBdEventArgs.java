/*
 * Export-side arguments for the step before referenced base data is queried, adding a plugin
 * context to the inherited query parts.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.dto.ExptPluginContext;
import kd.hrmp.hies.multientry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

/**
 *导出引用基础资料查询前事件参数
 */
@SdkPublic(scriptName = "查询F7基础资料前事件参数")
public class BeforeQueryRefBdEventArgs extends EntryBaseBeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 7409280426679678172L;

    //参数上下文
    private ExptPluginContext pluginContext;




    public BeforeQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }



    /**
     * This field is separate from the one of the same name in EntryExportBaseEventArgs, because
     * this class extends a different base and keeps its own copy.
     */
    public ExptPluginContext getPluginContext() {
        return pluginContext;
    }

    public void setPluginContext(ExptPluginContext pluginContext) {
        this.pluginContext = pluginContext;
    }
}
