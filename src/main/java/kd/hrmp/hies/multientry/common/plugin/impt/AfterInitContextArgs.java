/*
 * Lets import plugins adjust validation settings right after the import context is built. It is
 * created with the context and no entry key. Its three maps stay null unless a plugin or caller
 * sets them, and setters store the given map without copying it.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "初始化上下文后事件参数")
public class AfterInitContextArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 7773305493330063016L;

    /**
     * 唯一性校验分录字段: 分录名称, 字段列表
     */
    private Map<String, List<String>> uniqueFields;
    /**
     * F7字段格式配置
     */
    private Map<String, String> f7formatCfg;

    /**
     * 忽略指定的分录字段校验:entryKey，字段列表
     */
    private Map<String, List<String>> ignoreValidateField;



    public AfterInitContextArgs(EntryImportContext context){
        super(context, null);
    }

    public Map<String, List<String>> getUniqueFields() {
        return uniqueFields;
    }

    public void setUniqueFields(Map<String, List<String>> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    public Map<String, List<String>> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(Map<String, List<String>> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
