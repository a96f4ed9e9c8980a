// Stand-in for the platform class kd.bos.entity.EntityMetadataCache, written from this project's calls.
package kd.bos.entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;

/** The runtime entity types by entity number, built from the metadata registry (a fresh copy per call). */
public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.entityType(entityNumber);
    }

    /** A type of the entity with only the given properties (a dotted name keeps its first part) and the primary key. */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        MainEntityType type = Meta.entityType(entityNumber);
        Set<String> keep = new HashSet<>();
        if (properties != null) {
            for (String p : properties) {
                if (p != null) {
                    String name = p.trim();
                    int dot = name.indexOf('.');
                    keep.add(dot > 0 ? name.substring(0, dot) : name);
                }
            }
        }
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk != null) {
            keep.add(pk.getName());
        }
        DynamicObjectType sub;
        try {
            sub = (DynamicObjectType) type.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        sub.getProperties().removeIf(p -> !keep.contains(p.getName()));
        return sub;
    }
}
