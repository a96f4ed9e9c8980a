// Stand-in for the platform class kd.bos.form.control.events.BeforeItemClickEvent, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a toolbar item, before its operation runs; a listener may cancel it. */
public class BeforeItemClickEvent extends EventObject {

    private final String operationKey;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String operationKey) {
        super(source);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
