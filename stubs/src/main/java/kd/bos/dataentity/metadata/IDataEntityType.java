// Stand-in for the platform class kd.bos.dataentity.metadata.IDataEntityType, written from this project's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();
}
