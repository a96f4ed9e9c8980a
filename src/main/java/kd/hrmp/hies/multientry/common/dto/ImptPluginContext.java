/*
 * Holds the enablePersonid flag, which is false by default, and an appId string, which is null
 * until set; both are plain fields with a getter and setter.
 */
package kd.hrmp.hies.multientry.common.dto;

public class ImptPluginContext {

    private boolean enablePersonid;

    private String appId;

    public boolean isEnablePersonid() {
        return enablePersonid;
    }

    public void setEnablePersonid(boolean enablePersonid) {
        this.enablePersonid = enablePersonid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
