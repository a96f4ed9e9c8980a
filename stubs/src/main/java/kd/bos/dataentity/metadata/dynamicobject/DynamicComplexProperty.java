// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty, written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

/** A property holding one nested object of its complex type (for example a referenced base data). */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name);
        this.complexType = complexType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
