// Stand-in for the platform class kd.bos.form.control.EntryGrid, written from this project's calls.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;

/** The grid of an entry. Its selection is the entry state the client reports for the entry. */
public class EntryGrid extends AbstractGrid {

    public EntryState getEntryState() {
        return getView().getService(IClientViewProxy.class).getEntryState(getKey());
    }

    public EntryData getEntryData() {
        throw new UnsupportedOperationException("EntryGrid.getEntryData");
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void selectRows(int rowIndex) {
        getEntryState().selectRow(rowIndex);
    }

    public void selectRows(int[] rowIndexes, int focusRow) {
        getEntryState().setSelectedRows(rowIndexes);
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        throw new UnsupportedOperationException("EntryGrid.setColumnProperty");
    }
}
