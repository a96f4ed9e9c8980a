// Stand-in for the platform class kd.bos.form.control.Button, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.UploadListener;

/** A button; an upload button also delivers uploaded files. */
public class Button extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The registered upload listeners, for the engine to fire. */
    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
