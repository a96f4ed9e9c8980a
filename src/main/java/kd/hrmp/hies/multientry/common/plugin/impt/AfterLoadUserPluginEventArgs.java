/*
 * Passes the freshly loaded import plugin list to plugins; it is built from form-level values, not
 * from an import context.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "系统加载用户插件后事件参数")
public class AfterLoadUserPluginEventArgs extends EntryImportBaseEventArgs {
    private static final long  serialVersionUID = -273573974819378969L;

    private List<HREntryImportPlugin> userPlugin;

    public AfterLoadUserPluginEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
    }

    public List<HREntryImportPlugin> getUserPlugin() {
        return userPlugin;
    }

    /**
     * Stores the reference as given, so edits a plugin makes through getUserPlugin() reach the
     * list the caller holds.
     */
    public void setUserPlugin(List<HREntryImportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }
}
