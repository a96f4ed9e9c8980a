// Stand-in for the platform class kd.bos.entity.property.ComboProp, written from this project's calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A combo field: a value chosen from fixed items. */
public class ComboProp extends FieldProp {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /**
     * The caption of the item with this value; values separated by commas give their captions
     * joined by commas. Values without an item give nothing.
     */
    public String getItemByName(String value) {
        if (value == null) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (String v : value.split(",")) {
            if (v.isEmpty()) {
                continue;
            }
            for (ValueMapItem item : comboItems) {
                if (v.equals(item.getValue())) {
                    names.add(item.getName() == null ? "" : item.getName().getLocaleValue());
                    break;
                }
            }
        }
        return String.join(",", names);
    }
}
