// Stand-in for the platform class kd.bos.entity.property.CreaterProp, written from this project's calls.
package kd.bos.entity.property;

/** The user who created a record. */
public class CreaterProp extends BasedataProp {
}
