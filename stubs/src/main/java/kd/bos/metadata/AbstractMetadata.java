// Stand-in for the platform class kd.bos.metadata.AbstractMetadata, written from this project's calls.
package kd.bos.metadata;

/** Base of the design metadata read by MetadataDao (form metadata, entity metadata). */
public abstract class AbstractMetadata {
}
