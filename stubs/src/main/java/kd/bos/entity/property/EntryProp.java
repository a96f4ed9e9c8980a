// Stand-in for the platform class kd.bos.entity.property.EntryProp, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;

/** The property of an entity that holds the rows of one of its entries. */
public class EntryProp extends DynamicCollectionProperty {

    public EntryProp() {
    }

    public EntryProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
