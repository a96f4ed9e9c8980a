// Stand-in for the platform class kd.bos.form.events.OnGetControlArgs, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.control.Control;

/** Asks plugins for the control of this key; a plugin may supply its own control. */
public class OnGetControlArgs extends EventObject {

    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The control the view would use, or the one a plugin set. */
    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
