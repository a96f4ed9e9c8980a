// Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper, written from this project's calls.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    /** The user of the current request context. */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getUserMainOrgId(long userId) {
        throw new UnsupportedOperationException("UserServiceHelper.getUserMainOrgId");
    }
}
