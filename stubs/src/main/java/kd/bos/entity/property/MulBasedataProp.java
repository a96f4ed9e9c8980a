// Stand-in for the platform class kd.bos.entity.property.MulBasedataProp, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A multi-select base data field: a collection whose rows hold the selected base data object in
 * the reference property (at index 1 of the item type, after the row id).
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField, IFieldHandle, IFieldRuleHandle {

    private String baseEntityId;
    private DynamicObjectType complexType;
    private IComplexProperty refBaseProp;
    private String displayProp;
    private String orgProp;
    private boolean showUsed;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced base data. */
    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** The property of a row that holds the selected base data object. */
    public IComplexProperty getRefBaseProp() {
        return refBaseProp;
    }

    public void setRefBaseProp(IComplexProperty refBaseProp) {
        this.refBaseProp = refBaseProp;
    }

    /** The property of the base data shown for a selected item. */
    public String getDisplayProp() {
        return displayProp;
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    @Override
    public boolean isShowUsed() {
        return showUsed;
    }

    @Override
    public DynamicObjectCollection createCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }
}
