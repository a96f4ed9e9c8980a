/*
 * Gives a handler a place, before template validation, to name the fields to skip on each sheet
 * and to supply base-data control rules. Unlike most sibling arguments, it is built from explicit
 * custom params and a data model, not from an import context.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 * 模板校验前事件参数
 */
@SdkPublic(scriptName = "模板校验前事件参数")
public class BeforeTemplateValidateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 8820678166216290835L;

    /**
     * 忽略校验字段
     * key：sheet页名称
     * value：sheet下字段列表
     */
    private Map<String, List<String>> ignoreValidateField;

    /**
     * 基础资料控制规则
     */
    private Map<String, String> f7formatCfg;

    /**
     * All seven values go straight to the base constructor, and ignoreValidateField and
     * f7formatCfg stay null until set, so code that reads them should expect null.
     */
    public BeforeTemplateValidateEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
    }

    public Map<String, List<String>> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(Map<String, List<String>> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }
}
