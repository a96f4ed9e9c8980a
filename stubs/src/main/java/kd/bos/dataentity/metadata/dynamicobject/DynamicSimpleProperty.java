// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty, written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** A property holding a plain value (text, number, date, ...). */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name) {
        super(name);
    }
}
