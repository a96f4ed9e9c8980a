// Stand-in for the platform class kd.bos.form.control.events.UploadEvent, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files uploaded into a control (the source). */
public class UploadEvent extends EventObject {

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
