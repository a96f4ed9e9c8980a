// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRowCollection, written from this project's calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The selected rows of a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
