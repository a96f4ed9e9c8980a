// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper, written from this project's calls.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {

    /** The ids of the user's roles; the sample data assign none. */
    public static Set<String> getRolesByUser(long userId) {
        return new HashSet<>();
    }

    /** Every permission is granted. */
    public static boolean checkPermission(long userId, String appId, String formId, String permissionItemId) {
        return true;
    }
}
