// Stand-in for the platform class kd.bos.form.CloseCallBack, written from this project's calls.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Names the plugin class whose closedCallBack receives a child form's return data, and the action id. */
public class CloseCallBack {

    private final String className;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
