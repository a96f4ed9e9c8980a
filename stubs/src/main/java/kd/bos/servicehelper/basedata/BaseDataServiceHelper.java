// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper, written from this project's calls.
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {

    /** Whether the base data entity is under base-data control (shared and assigned by org). */
    public static boolean checkBaseDataCtrl(String entityNumber) {
        throw new UnsupportedOperationException("BaseDataServiceHelper.checkBaseDataCtrl");
    }
}
