// Stand-in for the platform class kd.bos.entity.datamodel.events.ChangeData, written from this project's calls.
package kd.bos.entity.datamodel.events;

/** One changed value: the row it is in (entry row index, 0 on the header), the new and the old value. */
public class ChangeData {

    private final int rowIndex;
    private final Object newValue;
    private final Object oldValue;

    public ChangeData(int rowIndex, Object newValue, Object oldValue) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }
}
