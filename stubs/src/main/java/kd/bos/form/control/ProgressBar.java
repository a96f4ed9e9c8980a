// Stand-in for the platform class kd.bos.form.control.ProgressBar, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar; while started, the client polls it and its listeners report the progress. */
public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        throw new UnsupportedOperationException("ProgressBar.start");
    }

    public void stop() {
        throw new UnsupportedOperationException("ProgressBar.stop");
    }

    public void setPercent(int percent) {
        throw new UnsupportedOperationException("ProgressBar.setPercent");
    }
}
