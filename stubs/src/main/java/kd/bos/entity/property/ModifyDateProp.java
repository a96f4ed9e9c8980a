// Stand-in for the platform class kd.bos.entity.property.ModifyDateProp, written from this project's calls.
package kd.bos.entity.property;

/** The last modification time of a record. */
public class ModifyDateProp extends DateTimeProp {
}
