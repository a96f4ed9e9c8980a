// Stand-in for the platform class kd.bos.form.control.events.ItemClickListener, written from this project's calls.
package kd.bos.form.control.events;

/** Receives clicks on toolbar items. */
public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
