// Stand-in for the platform class kd.bos.form.control.events.ProgressEvent, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A poll of a progress bar (the source); the listener sets the progress to show. */
public class ProgressEvent extends EventObject {

    private int progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
