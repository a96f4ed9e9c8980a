// Stand-in for the platform class kd.bos.entity.property.IntegerProp, written from this project's calls.
package kd.bos.entity.property;

/** An integer field. */
public class IntegerProp extends FieldProp {
}
