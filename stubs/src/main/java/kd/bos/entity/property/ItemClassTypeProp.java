// Stand-in for the platform class kd.bos.entity.property.ItemClassTypeProp, written from this project's calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/** The type field of an item class field: its items name the base data entities the item class field can refer to. */
public class ItemClassTypeProp extends ComboProp {

    private List<String> baseEntityIds = new ArrayList<>();

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }
}
