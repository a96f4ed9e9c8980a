// Stand-in for the platform class kd.bos.form.control.ProgressBar, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar; while started, the client polls it and its listeners report the progress. */
public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private volatile boolean started;
    private volatile int percent;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    /** The registered progress listeners, for the engine to fire on each poll. */
    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Whether the client is polling the bar. */
    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }
}
