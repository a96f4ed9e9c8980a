// Stand-in for the platform class kd.bos.form.control.events.ProgresssListener, written from this project's calls.
package kd.bos.form.control.events;

/** Receives the polls of a progress bar. */
public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
