// Stand-in for the platform class kd.bos.entity.EntityMetadataCache, written from this project's calls.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The runtime entity types by entity number; loading them is the metadata engine's work. */
public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        throw new UnsupportedOperationException("EntityMetadataCache.getDataEntityType");
    }

    /** A type of the entity with only the given properties. */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        throw new UnsupportedOperationException("EntityMetadataCache.getSubDataEntityType");
    }
}
