// Stand-in for the platform class kd.bos.entity.property.BasedataProp, written from this project's calls.
package kd.bos.entity.property;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/** A field holding one referenced base data object. */
public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle, IFieldRuleHandle {

    private String baseEntityId;
    private String orgProp;
    private boolean showUsed;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    @Override
    public boolean isShowUsed() {
        return showUsed;
    }

    /** Whether the other property is a base data field referring to the same base data entity. */
    public boolean isFromSampleMaster(IDataEntityProperty other) {
        return other instanceof BasedataProp && Objects.equals(baseEntityId, ((BasedataProp) other).getBaseEntityId());
    }
}
