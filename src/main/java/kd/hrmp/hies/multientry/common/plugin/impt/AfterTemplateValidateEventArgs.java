/*
 * Arguments passed to import plugins once the template has been checked. They carry the
 * entry-to-field layout and an optional error message, and they are built from form-level values.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 * 对象名称：模板校验后事件参数
 */
@SdkPublic(scriptName = "模板校验后事件参数")
public class AfterTemplateValidateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -911079898340332777L;

    /**
     * A LinkedHashMap keeps keys in insertion order, so plugins iterating it see entries in the
     * order they were added; each key maps to a collection of field names.
     */
    private LinkedHashMap<String, Collection<String>> entryFields;

    /**
     * 模板校验不通过提示信息
     */
    private String errorMsg;

    public AfterTemplateValidateEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
    }

    public LinkedHashMap<String, Collection<String>> getEntryFields() {
        return entryFields;
    }

    public void setEntryFields(LinkedHashMap<String, Collection<String>> entryFields) {
        this.entryFields = entryFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
