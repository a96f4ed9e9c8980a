/*
 * Lets a handler choose, before the field-condition selection page opens, which form id is shown
 * by setting formId, which otherwise stays null.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 导入逻辑(分录)-打开字段条件选中页面前事件参数
 */
@SdkPublic(scriptName = "打开字段条件选择页面前事件参数")
public class BeforeShowFieldConditionPageEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 6443298767843295738L;

    /**
     * 展示的formId
     */
    private String formId;

    /**
     * Passes the raw parameters to the base class unchanged.
     */
    public BeforeShowFieldConditionPageEventArgs(String extParams, String entityId, String entryKey, IFormView formView,String tplType) {
        super(extParams, entityId, entryKey, formView,tplType);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
