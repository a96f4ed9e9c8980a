// Stand-in for the platform class kd.bos.form.control.events.ClickListener, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Receives clicks on controls. */
public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
