// Stand-in for the platform class kd.bos.mvc.list.ListDataProvider, written from this project's calls.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Loads the rows of a list page. */
public class ListDataProvider {

    public DynamicObjectCollection getData(int start, int limit) {
        throw new UnsupportedOperationException("ListDataProvider.getData");
    }
}
