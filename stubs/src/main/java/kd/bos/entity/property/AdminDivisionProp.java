// Stand-in for the platform class kd.bos.entity.property.AdminDivisionProp, written from this project's calls.
package kd.bos.entity.property;

/** An administrative division field. */
public class AdminDivisionProp extends FieldProp {
}
