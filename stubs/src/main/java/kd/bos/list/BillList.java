// Stand-in for the platform class kd.bos.list.BillList, written from this project's calls.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.IListModel;

/** The list grid control of a list form: the rows the list shows and the selected ones. */
public class BillList extends Control {

    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public IListModel getListModel() {
        return () -> rows.size();
    }

    /** The rows shown (set by the list engine when it loads the list). */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows == null ? new DynamicObjectCollection() : rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void putSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }
}
