// Stand-in for the platform class kd.bos.entity.property.BigIntProp, written from this project's calls.
package kd.bos.entity.property;

/** A big integer field. */
public class BigIntProp extends FieldProp {
}
