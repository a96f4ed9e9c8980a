// Stand-in for the platform class kd.bos.servicehelper.DBServiceHelper, written from this project's calls.
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {

    /** New ids from the store's one generator. */
    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
