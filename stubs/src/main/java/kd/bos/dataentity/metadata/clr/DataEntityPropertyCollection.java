// Stand-in for the platform class kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection, written from this project's calls.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** The ordered properties of a data entity type, also found by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection() {
    }

    /** A copy of the given properties, owned by the given type. */
    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> properties, IDataEntityType owner,
            boolean readOnly) {
        super(properties);
    }

    /** The property with this name, or null. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p != null && p.getName() != null && p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
