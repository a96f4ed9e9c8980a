// Stand-in for the platform class kd.bos.context.RequestContext, written from this project's calls.
package kd.bos.context;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.lang.Lang;

/** The context of the current request (user, org, tenant, account, language, trace), one per thread. */
public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private long orgId;
    private String tenantId;
    private String accountId;
    private String traceId;
    private Lang lang;
    private String clientFullContextPath;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /**
     * Copies only the seven fields this stub keeps; the platform context holds more, and those are
     * not carried over here.
     */
    public static RequestContext copy(RequestContext source) {
        RequestContext rc = new RequestContext();
        rc.userId = source.userId;
        rc.orgId = source.orgId;
        rc.tenantId = source.tenantId;
        rc.accountId = source.accountId;
        rc.traceId = source.traceId;
        rc.lang = source.lang;
        rc.clientFullContextPath = source.clientFullContextPath;
        return rc;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The user id as a number. */
    @JSONField(serialize = false)
    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
