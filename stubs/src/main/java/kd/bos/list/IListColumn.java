// Stand-in for the platform class kd.bos.list.IListColumn, written from this project's calls.
package kd.bos.list;

/** A column of a list grid. */
public interface IListColumn {

    String getListFieldKey();
}
