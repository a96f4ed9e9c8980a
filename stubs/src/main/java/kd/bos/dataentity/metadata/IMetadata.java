// Stand-in for the platform class kd.bos.dataentity.metadata.IMetadata, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
