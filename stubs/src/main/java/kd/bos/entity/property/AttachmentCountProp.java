// Stand-in for the platform class kd.bos.entity.property.AttachmentCountProp, written from this project's calls.
package kd.bos.entity.property;

/** The number of attachments of a record. */
public class AttachmentCountProp extends FieldProp {
}
