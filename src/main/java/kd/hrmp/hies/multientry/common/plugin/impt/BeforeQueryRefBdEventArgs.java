/*
 * Carries the state for a lookup of referenced (F7) base data: the bills being imported, the match
 * conditions, a flag that says whether import started the lookup, and a plugin context. It can be
 * built from raw parameters or from an import context, and it overrides the parent's import-invoke
 * accessors with its own field.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.dto.ImptPluginContext;
import kd.hrmp.hies.multientry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "查询F7基础资料前事件参数")
public class BeforeQueryRefBdEventArgs extends EntryBaseBeforeQueryRefBdEventArgs {
    private static final long serialVersionUID = 232334484766962797L;

    /**
     * 单据信息
     */
    private List<EntryImptBillData> billDataList;

    /**
     * 匹配条件
     */
    private List<Map<String, Object>> sourceCondition;

    /**
     * 是否由导入调用
     */
    private boolean isImportInvoke = false;

    /**
     * 上下文
     */
    private ImptPluginContext pluginContext;

    public BeforeQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView,String tplType) {
        super(extParams, entityId, entryKey, formView,tplType);
    }

    public BeforeQueryRefBdEventArgs(EntryImportContext context, String entryKey) {
        // Passes nulls to the parent and then fills each value through setters. The context, its
        // ext options and its form view must all be non-null, because each one is dereferenced.
        super(null, null, entryKey, null, null);
        this.setExtParams((String) context.getExtOption().get("extParam"));
        this.setCustomParams(context.getCustomParams());
        this.setEntityId(context.getFormId());
        this.setEntryKey(entryKey);
        this.setFormView(context.getFormView());
        // The data model is the model of the context's form view, not a separate one.
        this.setDataModel(context.getFormView().getModel());
        this.setTplType(context.getTplType());
    }

    public List<EntryImptBillData> getBillDataList() {
        return billDataList;
    }

    public void setBillDataList(List<EntryImptBillData> billDataList) {
        this.billDataList = billDataList;
    }

    /**
     * Returns this class's own flag, which starts false, so a lookup counts as not started by
     * import until setImportInvoke(true) is called.
     */
    @Override
    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    @Override
    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public void setSourceCondition(List<Map<String, Object>> sourceCondition) {
        this.sourceCondition = sourceCondition;
    }

    public ImptPluginContext getPluginContext() {
        return pluginContext;
    }

    public void setPluginContext(ImptPluginContext pluginContext) {
        this.pluginContext = pluginContext;
    }
}
