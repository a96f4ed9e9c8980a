// Stand-in for the platform class kd.bos.id.ID, written from this project's calls.
package kd.bos.id;

import standin.Store;

public class ID {

    public static long genLongId() {
        return Store.newId();
    }
}
