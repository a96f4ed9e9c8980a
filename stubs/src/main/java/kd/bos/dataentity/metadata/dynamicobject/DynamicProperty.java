// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty, written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Base of all properties of a dynamic object type: name, display name, parent type, alias. */
public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private String alias;
    private boolean dbIgnore;
    // Field flags, read through IFieldHandle / IFieldRuleHandle by the field properties.
    private boolean mustInput;
    private boolean importable = true;
    private boolean exportable = true;
    private boolean sysField;
    private String mustInputCondition;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }

    public boolean isSysField() {
        return sysField;
    }

    public String getMustInputCondition() {
        return mustInputCondition;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
