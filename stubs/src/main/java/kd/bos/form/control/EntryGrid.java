// Stand-in for the platform class kd.bos.form.control.EntryGrid, written from this project's calls.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;

/** The grid of an entry. Its selection is the entry state the client reports for the entry. */
public class EntryGrid extends AbstractGrid {

    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

    public EntryState getEntryState() {
        return getView().getService(IClientViewProxy.class).getEntryState(getKey());
    }

    /** The rows the grid shows: all rows of the entry (the stand-in grid has no filter). */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getView().getModel().getEntryEntity(getKey());
        return new EntryData(rows.toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void selectRows(int rowIndex) {
        getEntryState().selectRow(rowIndex);
        focus(rowIndex);
    }

    public void selectRows(int[] rowIndexes, int focusRow) {
        getEntryState().setSelectedRows(rowIndexes);
        focus(focusRow);
    }

    private void focus(int rowIndex) {
        IDataModel model = getView().getModel();
        if (model instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) model).setEntryCurrentRowIndex(getKey(), rowIndex);
        }
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.computeIfAbsent(columnKey, k -> new HashMap<>()).put(property, value);
    }

    /** A column property last set on the grid (header, ...), or null. */
    public Object getColumnProperty(String columnKey, String property) {
        Map<String, Object> props = columnProperties.get(columnKey);
        return props == null ? null : props.get(property);
    }
}
