// Stand-in for the platform class kd.bos.mvc.list.IListModel, written from this project's calls.
package kd.bos.mvc.list;

/** The data model behind a list grid. */
public interface IListModel {

    int getBillDataCount();
}
