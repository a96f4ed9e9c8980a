// Stand-in for the platform class kd.hr.hies.common.dto.CustomTabPageId, written from this project's calls.
package kd.hr.hies.common.dto;

import java.io.Serializable;

public class CustomTabPageId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tabPageKey;
    private String tabPageId;

    public CustomTabPageId() {
    }

    public CustomTabPageId(String tabPageKey, String tabPageId) {
        this.tabPageKey = tabPageKey;
        this.tabPageId = tabPageId;
    }

    public String getTabPageKey() {
        return tabPageKey;
    }

    public void setTabPageKey(String tabPageKey) {
        this.tabPageKey = tabPageKey;
    }

    public String getTabPageId() {
        return tabPageId;
    }

    public void setTabPageId(String tabPageId) {
        this.tabPageId = tabPageId;
    }
}
