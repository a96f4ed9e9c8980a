// Stand-in for the platform class kd.bos.servicehelper.user.UserServiceHelper, written from this project's calls.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import standin.Session;

public class UserServiceHelper {

    /** The user of the current request context. */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The main org of the user: the org of the current context for its user, else the sample org. */
    public static long getUserMainOrgId(long userId) {
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getOrgId() != 0L && String.valueOf(userId).equals(rc.getUserId())) {
            return rc.getOrgId();
        }
        return Session.ORG_ID;
    }
}
