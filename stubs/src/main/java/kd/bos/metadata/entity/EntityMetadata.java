// Stand-in for the platform class kd.bos.metadata.entity.EntityMetadata, written from this project's calls.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

/** The design metadata of an entity: its items (fields, entries). */
public class EntityMetadata extends AbstractMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The item with this id, or null. */
    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }
}
