// Stand-in for the platform class kd.bos.entity.property.ItemClassProp, written from this project's calls.
package kd.bos.entity.property;

/** A base data field whose base data entity is chosen by a type field. */
public class ItemClassProp extends BasedataProp {

    private String typePropName;

    /** The key of the type field (an ItemClassTypeProp). */
    public String getTypePropName() {
        return typePropName;
    }
}
