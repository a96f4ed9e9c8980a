// Stand-in for the platform class kd.bos.entity.property.AttachmentProp, written from this project's calls.
package kd.bos.entity.property;

/** An attachment field. */
public class AttachmentProp extends MulBasedataProp {
}
