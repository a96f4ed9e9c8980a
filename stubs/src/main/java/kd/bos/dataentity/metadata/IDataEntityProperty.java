// Stand-in for the platform class kd.bos.dataentity.metadata.IDataEntityProperty, written from this project's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    LocaleString getDisplayName();

    IDataEntityType getParent();

    String getAlias();

    /** The value of this property on the given data entity. */
    Object getValue(Object dataEntity);
}
