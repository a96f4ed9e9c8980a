// Stand-in for the platform class kd.bos.form.control.EntryState, written from this project's calls.
package kd.bos.form.control;

/** The state of an entry grid reported by the client: the selected row indexes. */
public class EntryState {

    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows.clone();
    }

    /** Makes this row the only selected row. */
    public void selectRow(int rowIndex) {
        this.selectedRows = new int[] {rowIndex};
    }
}
