// Stand-in for the platform class kd.bos.list.BillList, written from this project's calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.IListModel;

/** The list grid control of a list form. */
public class BillList extends Control {

    public IListModel getListModel() {
        throw new UnsupportedOperationException("BillList.getListModel");
    }

    public void putSelectedRows(ListSelectedRowCollection selectedRows) {
        throw new UnsupportedOperationException("BillList.putSelectedRows");
    }
}
