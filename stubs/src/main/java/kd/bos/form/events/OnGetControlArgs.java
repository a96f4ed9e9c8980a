// Stand-in for the platform class kd.bos.form.events.OnGetControlArgs, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** Asks plugins for the control of this key. */
public class OnGetControlArgs extends EventObject {

    private final String key;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
