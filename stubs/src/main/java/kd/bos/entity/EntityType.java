// Stand-in for the platform class kd.bos.entity.EntityType, written from this project's calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.IFieldHandle;

/** The type of an entity or entry: a dynamic object type with a display name and fields. */
public class EntityType extends DynamicObjectType {

    private LocaleString displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The field properties of this type itself (not of its entries), by name, in property order. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof IFieldHandle) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
