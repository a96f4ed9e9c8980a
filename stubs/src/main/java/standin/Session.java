// Stand-in engine: the sample user's session, which sets the request context of the current thread.
package standin;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public final class Session {

    public static final long USER_ID = 1L;
    public static final long ORG_ID = 100000L;

    private Session() {
    }

    /** Sets and returns the request context of the sample user on the current thread. */
    public static RequestContext start() {
        RequestContext rc = new RequestContext();
        rc.setUserId(String.valueOf(USER_ID));
        rc.setOrgId(ORG_ID);
        rc.setTenantId("sample");
        rc.setAccountId("sample");
        rc.setLang(Lang.zh_CN);
        rc.setTraceId(UUID.randomUUID().toString().replace("-", ""));
        RequestContext.set(rc);
        return rc;
    }
}
