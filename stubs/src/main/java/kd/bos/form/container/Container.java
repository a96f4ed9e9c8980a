// Stand-in for the platform class kd.bos.form.container.Container, written from this project's calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.Control;
import standin.FormView;

/** A control holding other controls. */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /**
     * Adds controls, given as control metadata maps (key, type, items), to this container; they
     * become controls of the view, found by their keys.
     */
    public void addControls(List<Map<String, Object>> controls) {
        if (controls == null) {
            return;
        }
        for (Map<String, Object> meta : controls) {
            Control control = ((FormView) getView()).buildControl(meta);
            if (control != null) {
                items.add(control);
            }
        }
    }
}
