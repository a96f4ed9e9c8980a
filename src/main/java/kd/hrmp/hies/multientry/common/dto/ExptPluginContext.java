/*
 * Holds a single boolean, enablePersonid, which stays false until setEnablePersonid changes it.
 */
package kd.hrmp.hies.multientry.common.dto;

public class ExptPluginContext {

	private boolean enablePersonid;

	public boolean isEnablePersonid() {
		return enablePersonid;
	}

	public void setEnablePersonid(boolean enablePersonid) {
		this.enablePersonid = enablePersonid;
	}
	
	
}
