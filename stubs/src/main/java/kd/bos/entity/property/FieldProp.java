// Stand-in for the platform class kd.bos.entity.property.FieldProp, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Base of the simple field properties (text, number, date, combo, ...). */
public class FieldProp extends DynamicSimpleProperty implements IFieldHandle, IFieldRuleHandle {

    private boolean zeroShow;

    public boolean isZeroShow() {
        return zeroShow;
    }
}
