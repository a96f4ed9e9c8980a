// Stand-in for the platform class kd.bos.form.control.Control, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** A control of a form, known by its key within its view. */
public class Control {

    private String key;
    private IFormView view;
    private boolean invisible;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Whether the control is hidden in its form's layout. */
    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The registered click listeners, for the engine to fire. */
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
