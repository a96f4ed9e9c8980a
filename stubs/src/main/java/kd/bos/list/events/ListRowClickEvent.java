// Stand-in for the platform class kd.bos.list.events.ListRowClickEvent, written from this project's calls.
package kd.bos.list.events;

import java.util.EventObject;

/** A click on a list row; the source is the list control. */
public class ListRowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ListRowClickEvent(Object source) {
        super(source);
    }
}
