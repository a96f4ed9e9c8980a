// Stand-in for the platform class kd.bos.entity.property.OrgProp, written from this project's calls.
package kd.bos.entity.property;

/** An organisation field. */
public class OrgProp extends BasedataProp {
}
