// Stand-in for the platform class kd.bos.servicehelper.DBServiceHelper, written from this project's calls.
package kd.bos.servicehelper;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        throw new UnsupportedOperationException("DBServiceHelper.genLongIds");
    }
}
