/*
 * Arguments for the export event after user plugins load, carrying the list of loaded
 * HREntryExportPlugin instances in a settable field that starts null.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

/**
 *
 *导出系统加载用户插件后
 */
@SdkPublic(scriptName = "系统加载用户插件后事件参数")
public class AfterLoadUserPluginEventArgs  extends EntryExportBaseEventArgs{

    private static final long serialVersionUID = -8197435951752741144L;
    private List<HREntryExportPlugin> userPlugin;

    public AfterLoadUserPluginEventArgs(EntryExportContext entryExportContext) {
        super(entryExportContext);
    }

    /**
     * This constructor needs no export context and accepts a null form view.
     */
    public AfterLoadUserPluginEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public List<HREntryExportPlugin> getUserPlugin() {
        return userPlugin;
    }

    /**
     * The list is kept by reference and is not copied.
     */
    public void setUserPlugin(List<HREntryExportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }
}
