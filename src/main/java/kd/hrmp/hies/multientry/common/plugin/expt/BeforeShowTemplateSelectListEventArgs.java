/*
 * Arguments for the export event before the template download list opens, carrying list filters as
 * QFilter objects and a separate list of strings.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 打开导出模板下载列表页面前事件参数
 *
 * */
@SdkPublic(scriptName = "打开导出模板下载列表页面前事件参数")
public class BeforeShowTemplateSelectListEventArgs extends EntryExportBaseEventArgs{

    private static final long serialVersionUID = 6443298767843295738L;

    /**
     * The QFilter list is skipped by JSON serialization, so only the string list is written out.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private List<QFilter> qFilterList;
    private List<String> qFilterListStr;



    public BeforeShowTemplateSelectListEventArgs(String extParams, String entityId, String entryKey, IFormView formView,
                                                 String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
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
     * The setter is private, so code outside the class can only read the string list.
     */
    private void setqFilterListStr(List<String> qFilterListStr) {
        this.qFilterListStr = qFilterListStr;
    }
}
