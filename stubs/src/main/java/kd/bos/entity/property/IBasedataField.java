// Stand-in for the platform class kd.bos.entity.property.IBasedataField, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A field referring to base data of another entity. */
public interface IBasedataField extends IDataEntityProperty {

    /** The number of the referenced base data entity. */
    String getBaseEntityId();

    /** The type of the referenced base data. */
    DynamicObjectType getComplexType();

    /** The key of the field giving the organisation the base data is used under. */
    String getOrgProp();

    /** Whether only base data in use (enabled) can be selected. */
    boolean isShowUsed();
}
