// Stand-in for the platform class kd.bos.form.ConfirmCallBackListener, written from this project's calls.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The plugin whose confirmCallBack receives the answer to a confirm box, and the callback id. */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final AbstractFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
