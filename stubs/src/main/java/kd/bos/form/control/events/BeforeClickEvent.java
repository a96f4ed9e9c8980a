// Stand-in for the platform class kd.bos.form.control.events.BeforeClickEvent, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a control (the source), before it is handled; a listener may cancel it. */
public class BeforeClickEvent extends EventObject {

    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
