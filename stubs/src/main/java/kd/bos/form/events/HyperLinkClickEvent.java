// Stand-in for the platform class kd.bos.form.events.HyperLinkClickEvent, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A click on a hyperlink field. */
public class HyperLinkClickEvent extends EventObject {

    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
