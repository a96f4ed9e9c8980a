/*
 * Common base for entry event arguments, carrying the form view, its data model, the entity id,
 * the entry key and the template type to plugin handlers. One constructor derives the model from
 * the view; the other takes both explicitly and passes extParams and a shared custom parameter map
 * to the parent. View and model are skipped by both Jackson and fastjson, so a serialized copy
 * keeps only the plain string fields and the parent's data.
 */
package kd.hrmp.hies.multientry.common.plugin;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hies.common.dto.AbstractEventArgs;

/***
 *  分录事件参数抽象类
 *
 */
public abstract class EntryAbstractEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 4764997579254192936L;
    /**
     * Excluded from both JSON libraries, so the view is never written when the arguments are
     * serialized.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;

    @JsonIgnore
    @JSONField(serialize = false)
    private IDataModel dataModel;

    private String entityId;

    private String entryKey;

    private String tplType;

    public EntryAbstractEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super();
        this.setExtParams(extParams);
        this.formView = formView;
        // A null view gives a null model instead of a NullPointerException.
        this.dataModel = null == formView ? null : formView.getModel();
        this.entityId = entityId;
        this.entryKey = entryKey;
        this.tplType = tplType;
    }

    public EntryAbstractEventArgs(String extParams, ConcurrentHashMap<java.lang.String, java.lang.Object> customParams, String entityId,
                                  String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        // The model is stored as given and is never checked against formView.getModel().
        super(extParams, customParams);
        this.formView = formView;
        this.dataModel = dataModel;
        this.entityId = entityId;
        this.entryKey = entryKey;
        this.tplType = tplType;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }
}
