/*
 * Lets a handler set, before the template download list opens, the form to show, the bill form it
 * lists for, and the filters that limit the list. The filters are held both as QFilter objects and
 * as strings.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 导入逻辑(分录)-打开选择模板列表页面前事件参数
 */
@SdkPublic(scriptName = "打开模板下载列表页面前事件参数")
public class BeforeShowTemplateSelectListEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 6443298767843295738L;

    /**
     * 展示的formId
     */
    private String showFormId;

    /**
     * 展示单据的formId
     */
    private String showBillFormId;

    /**
     * Marked to be skipped by both Jackson and fastjson, so neither library puts these QFilter
     * objects into serialized output.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private List<QFilter> qFilterList;

    private List<String> qFilterListStr;

    public BeforeShowTemplateSelectListEventArgs(String extParams, String entityId, String entryKey, IFormView formView,String tplType) {
        super(extParams, entityId, entryKey, formView,tplType);
    }

    public String getShowFormId() {
        return showFormId;
    }

    public void setShowFormId(String showFormId) {
        this.showFormId = showFormId;
    }

    public String getShowBillFormId() {
        return showBillFormId;
    }

    public void setShowBillFormId(String showBillFormId) {
        this.showBillFormId = showBillFormId;
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }

    public List<String> getqFilterListStr() {
        return qFilterListStr;
    }

    /**
     * This setter is private, so code outside this class can read qFilterListStr but cannot assign
     * it.
     */
    private void setqFilterListStr(List<String> qFilterListStr) {
        this.qFilterListStr = qFilterListStr;
    }
}
