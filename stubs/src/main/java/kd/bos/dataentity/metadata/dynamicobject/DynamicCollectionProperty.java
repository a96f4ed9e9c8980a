// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty, written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A property holding a collection of objects of its item type (entry rows, multi-select base data). */
public class DynamicCollectionProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** The empty collection this property holds on a new object. */
    public DynamicObjectCollection createCollection(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
