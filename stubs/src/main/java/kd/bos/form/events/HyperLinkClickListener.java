// Stand-in for the platform class kd.bos.form.events.HyperLinkClickListener, written from this project's calls.
package kd.bos.form.events;

/** Receives clicks on hyperlink fields. */
public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
