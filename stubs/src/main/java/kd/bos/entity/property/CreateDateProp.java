// Stand-in for the platform class kd.bos.entity.property.CreateDateProp, written from this project's calls.
package kd.bos.entity.property;

/** The creation time of a record. */
public class CreateDateProp extends DateTimeProp {
}
