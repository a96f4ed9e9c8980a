// Stand-in for the platform class kd.bos.metadata.entity.commonfield.Field, written from this project's calls.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/** The design metadata of a field of an entity. */
public class Field<T> extends EntityItem<T> {

    private final FieldFeatures features = new FieldFeatures();

    public FieldFeatures getFeatures() {
        return features;
    }
}
