// Stand-in for the platform class kd.bos.entity.datamodel.TableValueSetter, written from this project's calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Column keys plus rows of values, for creating several entry rows at once. */
public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String fieldKey) {
        fields.add(fieldKey);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
