// Stand-in for the platform class kd.bos.entity.property.BooleanProp, written from this project's calls.
package kd.bos.entity.property;

/** A check box field. */
public class BooleanProp extends FieldProp {
}
