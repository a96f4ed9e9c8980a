// Stand-in for the platform class kd.bos.form.events.BeforeClosedEvent, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A form (the source) about to close. */
public class BeforeClosedEvent extends EventObject {

    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
