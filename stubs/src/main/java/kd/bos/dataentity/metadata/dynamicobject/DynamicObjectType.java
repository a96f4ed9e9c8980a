// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType, written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a dynamic object: a name, an ordered property collection, a primary key and a parent type. */
public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;
    private IDataEntityType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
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
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds the property to this type and makes this type its parent. */
    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    /** The property with this name, or null. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return (DynamicProperty) p;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** A copy with its own property collection (holding the same property objects). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection(properties, copy, false);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
