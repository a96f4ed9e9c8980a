// Stand-in for the platform class kd.bos.dataentity.metadata.ISimpleProperty, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
