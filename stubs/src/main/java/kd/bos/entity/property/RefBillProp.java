// Stand-in for the platform class kd.bos.entity.property.RefBillProp, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/** A field holding one referenced bill. */
public class RefBillProp extends DynamicComplexProperty implements IFieldHandle, IFieldRuleHandle {

    private String billEntityId;

    /** The number of the referenced bill entity. */
    public String getBillEntityId() {
        return billEntityId;
    }
}
