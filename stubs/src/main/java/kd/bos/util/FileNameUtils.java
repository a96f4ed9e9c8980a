// Stand-in for the platform class kd.bos.util.FileNameUtils, written from this project's calls.
package kd.bos.util;

public class FileNameUtils {

    /** The storage path of an exported file: tenant/account/app/id/file name. */
    public static String getExportFileName(String tenantId, String accountId, String appId, String id, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + id + "/" + fileName;
    }
}
