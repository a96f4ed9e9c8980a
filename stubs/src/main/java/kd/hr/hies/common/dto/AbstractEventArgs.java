// Stand-in for the platform class kd.hr.hies.common.dto.AbstractEventArgs, written from this project's calls.
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractEventArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private String extParams;
    private ConcurrentHashMap<String, Object> customParams;

    public AbstractEventArgs() {
    }

    public AbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        this.extParams = extParams;
        this.customParams = customParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }
}
