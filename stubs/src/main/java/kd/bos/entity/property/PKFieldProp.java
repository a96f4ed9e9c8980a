// Stand-in for the platform class kd.bos.entity.property.PKFieldProp, written from this project's calls.
package kd.bos.entity.property;

/** A field that can be the primary key of an entity. */
public class PKFieldProp extends FieldProp {
}
