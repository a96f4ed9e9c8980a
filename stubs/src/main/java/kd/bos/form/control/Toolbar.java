// Stand-in for the platform class kd.bos.form.control.Toolbar, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ItemClickListener;

/** A toolbar whose items report clicks to item click listeners. */
public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The registered item click listeners, for the engine to fire. */
    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
