// Stand-in for the platform class kd.bos.form.field.events.BeforeF7SelectListener, written from this project's calls.
package kd.bos.form.field.events;

/** Receives base data fields about to open their selection list. */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
