// Stand-in for the platform class kd.hr.hies.common.dto.EntityFieldContext, written from this project's calls.
package kd.hr.hies.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class EntityFieldContext {

    private final IFormView view;
    private final String entityNumber;
    private final String treeEntryEntity;
    private final boolean importFlag;
    private final boolean openFlag;
    private final boolean canEdit;
    private final boolean baseCanEdit;
    private final String uniqueVal;
    private final Map<String, LinkedHashMap<String, Object>> dataMap;
    private String entryNumber;
    private boolean needPrimaryKey;
    private boolean inhRelation;

    public EntityFieldContext(IFormView view, String entityNumber, String treeEntryEntity, boolean importFlag,
            boolean openFlag, boolean canEdit, boolean baseCanEdit, String uniqueVal,
            Map<String, LinkedHashMap<String, Object>> dataMap) {
        this.view = view;
        this.entityNumber = entityNumber;
        this.treeEntryEntity = treeEntryEntity;
        this.importFlag = importFlag;
        this.openFlag = openFlag;
        this.canEdit = canEdit;
        this.baseCanEdit = baseCanEdit;
        this.uniqueVal = uniqueVal;
        this.dataMap = dataMap;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getTreeEntryEntity() {
        return treeEntryEntity;
    }

    public boolean isImportFlag() {
        return importFlag;
    }

    public boolean isOpenFlag() {
        return openFlag;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public boolean isBaseCanEdit() {
        return baseCanEdit;
    }

    public String getUniqueVal() {
        return uniqueVal;
    }

    public Map<String, LinkedHashMap<String, Object>> getDataMap() {
        return dataMap;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public boolean isNeedPrimaryKey() {
        return needPrimaryKey;
    }

    public void setNeedPrimaryKey(boolean needPrimaryKey) {
        this.needPrimaryKey = needPrimaryKey;
    }

    public boolean isInhRelation() {
        return inhRelation;
    }

    public void setInhRelation(boolean inhRelation) {
        this.inhRelation = inhRelation;
    }
}
