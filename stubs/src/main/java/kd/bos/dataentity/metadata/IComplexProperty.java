// Stand-in for the platform class kd.bos.dataentity.metadata.IComplexProperty, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
