// Stand-in for the platform class kd.bos.entity.property.VarcharProp, written from this project's calls.
package kd.bos.entity.property;

/** A plain character field. */
public class VarcharProp extends FieldProp {
}
