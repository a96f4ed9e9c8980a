// Stand-in for the platform class kd.bos.form.control.Label, written from this project's calls.
package kd.bos.form.control;

/** A text label. */
public class Label extends Control {

    public void setText(String text) {
        throw new UnsupportedOperationException("Label.setText");
    }
}
