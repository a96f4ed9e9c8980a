// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRow, written from this project's calls.
package kd.bos.entity.datamodel;

import java.io.Serializable;

/** One selected row of a list, identified by its primary key value. */
public class ListSelectedRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
