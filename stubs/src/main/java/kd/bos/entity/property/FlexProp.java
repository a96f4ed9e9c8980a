// Stand-in for the platform class kd.bos.entity.property.FlexProp, written from this project's calls.
package kd.bos.entity.property;

/** A flexible (auxiliary) field, controlled by a base data field. */
public class FlexProp extends BasedataProp {

    private String basePropertyKey;

    /** The key of the controlling field. */
    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
