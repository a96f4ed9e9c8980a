// Stand-in for the platform class kd.bos.list.IListView, written from this project's calls.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** The view of a list form. */
public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();
}
