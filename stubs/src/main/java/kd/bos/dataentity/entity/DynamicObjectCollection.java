// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A live list of dynamic objects of one item type (entry rows, multi-select base data, query results). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;
    private final transient Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Creates an object of the item type, appends it and returns it. */
    public DynamicObject addNew() {
        DynamicObject obj = new DynamicObject(itemType);
        add(obj);
        return obj;
    }
}
