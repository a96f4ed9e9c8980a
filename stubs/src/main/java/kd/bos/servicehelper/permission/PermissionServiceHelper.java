// Stand-in for the platform class kd.bos.servicehelper.permission.PermissionServiceHelper, written from this project's calls.
package kd.bos.servicehelper.permission;

import java.util.Set;

public class PermissionServiceHelper {

    public static Set<String> getRolesByUser(long userId) {
        throw new UnsupportedOperationException("PermissionServiceHelper.getRolesByUser");
    }

    public static boolean checkPermission(long userId, String appId, String formId, String permissionItemId) {
        throw new UnsupportedOperationException("PermissionServiceHelper.checkPermission");
    }
}
