/*
 * Arguments for the export event before the import template is built, carrying a set of base data
 * sheet names to display and a string-to-string F7 format configuration, both null until set.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.Map;
import java.util.Set;

import kd.hrmp.hies.multientry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 创建模板前事件参数
 */
@SdkPublic(scriptName = "创建导入模板前事件参数")
public class BeforeCreateTemplateEventArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = -3420743111826729527L;


    /**
     * A Set holds each sheet name once; its iteration order depends on the implementation that is
     * supplied.
     */
    private Set<String> displayBdSheets;

    //F7写入格式配置
    private Map<String,String> f7formatCfg;

    public BeforeCreateTemplateEventArgs(EntryExportContext context) {
        super(context);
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
