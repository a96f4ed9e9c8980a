// Stand-in for the platform class kd.bos.form.control.Label, written from this project's calls.
package kd.bos.form.control;

/** A text label. */
public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    /** The text last set on the label. */
    public String getText() {
        return text;
    }
}
