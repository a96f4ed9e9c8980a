// Stand-in for the platform class kd.bos.entity.property.TimeProp, written from this project's calls.
package kd.bos.entity.property;

/** A time of day field, stored as the seconds since midnight. */
public class TimeProp extends FieldProp {
}
