// Stand-in engine: a column of a list form, as the list plugins see it.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;

/** A list column of a field, or an operation column whose cells hold operation links. */
public class ListColumn extends AbstractColumnDesc implements IListColumn {

    private final boolean operation;
    private final int itemCount;

    public ListColumn(String fieldKey, boolean operation, int itemCount) {
        super(fieldKey);
        this.operation = operation;
        this.itemCount = itemCount;
    }

    @Override
    public String getListFieldKey() {
        return getFieldKey();
    }

    public boolean isOperation() {
        return operation;
    }

    /** The links of one cell of an operation column, all visible. */
    public List<OperationColItem> newItems() {
        List<OperationColItem> items = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            items.add(new OperationColItem());
        }
        return items;
    }

    @Override
    public String toString() {
        return getFieldKey();
    }
}
