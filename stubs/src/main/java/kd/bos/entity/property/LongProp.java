// Stand-in for the platform class kd.bos.entity.property.LongProp, written from this project's calls.
package kd.bos.entity.property;

/** A long integer field (the usual primary key and *_id fields). */
public class LongProp extends PKFieldProp {
}
