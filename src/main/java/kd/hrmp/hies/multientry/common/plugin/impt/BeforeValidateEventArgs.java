/*
 * Carries into the before-validate event the bills to validate and three maps used for uniqueness
 * checks on extended base-data fields: the key each extended field uses, the duplicate results,
 * and the owning field for each. All of them are plain fields that setters fill after the
 * constructor that takes the context has run.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "数据校验前事件参数")
public class BeforeValidateEventArgs extends EntryImportBaseEventArgs{
    private static final long serialVersionUID = -8117940446302172709L;
    /**
     * 单据信息
     */
    private List<EntryImptBillData> billDatas;

    /**
     * 扩展字段用于唯一性校验
     */
    private Map<String, String> f7ExtFieldUseKeyMap;

    /**
     * 唯一性校验 重复结果
     */
    private Map<String, String> f7ExtUniqueValMap;

    /**
     * 扩展字段用于唯一性校验 归属字段
     */
    private Map<String, Map<String, String>> f7ExtUniqueValFieldMap;

    /**
     * The import context supplies ext params, custom params, form id, form view and model through
     * the base constructor. The four fields here stay null until they are set.
     */
    public BeforeValidateEventArgs(EntryImportContext context, String entryKey) {
        super(context, entryKey);
    }

    public List<EntryImptBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<EntryImptBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public Map<String, String> getF7ExtFieldUseKeyMap() {
        return f7ExtFieldUseKeyMap;
    }

    public void setF7ExtFieldUseKeyMap(Map<String, String> f7ExtFieldUseKeyMap) {
        this.f7ExtFieldUseKeyMap = f7ExtFieldUseKeyMap;
    }

    /**
     * Returns the map exactly as it was set, or null if setF7ExtUniqueValMap was never called.
     */
    public Map<String, String> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, String> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValFieldMap() {
        return f7ExtUniqueValFieldMap;
    }

    public void setF7ExtUniqueValFieldMap(Map<String, Map<String, String>> f7ExtUniqueValFieldMap) {
        this.f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
    }
}
