// Stand-in for the platform class kd.bos.form.control.events.UploadListener, written from this project's calls.
package kd.bos.form.control.events;

/** Receives files uploaded into a control. */
public interface UploadListener {

    void upload(UploadEvent evt);
}
