// Stand-in for the platform class kd.bos.entity.property.ModifierProp, written from this project's calls.
package kd.bos.entity.property;

/** The user who last modified a record. */
public class ModifierProp extends BasedataProp {
}
