/*
 * Lets a handler decide, before an import template is built, which extended base-data sheets
 * appear on it and which base-data control rules apply. It does this through a set of sheet keys
 * and a map of rules.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "创建导入模板前事件参数")
public class BeforeCreateTemplateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -3420743111826729527L;
    /**
     * 扩展基础资料sheet页key(字段标识)
     * 此处控制在模板上展示的扩展的sheet页
     */
    private Set<String> displayBdSheets;

    /**
     * 基础资料控制规则
     */
    private Map<String, String > f7formatCfg;

    /**
     * Only the raw parameters go to the base class, so displayBdSheets and f7formatCfg are null
     * until they are set.
     */
    public BeforeCreateTemplateEventArgs(String extParams, String entityId, String entryKey, IFormView parentView,String tplType) {
        super(extParams, entityId, entryKey, parentView,tplType);
    }

    public Set<String> getDisplayBdSheets() {
        return displayBdSheets;
    }

    public void setDisplayBdSheets(Set<String> displayBdSheets) {
        this.displayBdSheets = displayBdSheets;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }
}
