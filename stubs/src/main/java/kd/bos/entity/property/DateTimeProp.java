// Stand-in for the platform class kd.bos.entity.property.DateTimeProp, written from this project's calls.
package kd.bos.entity.property;

/** A date and time field. */
public class DateTimeProp extends FieldProp {
}
