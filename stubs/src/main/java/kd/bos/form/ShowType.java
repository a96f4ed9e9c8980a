// Stand-in for the platform class kd.bos.form.ShowType, written from this project's calls.
package kd.bos.form;

/** Where a form is shown. */
public enum ShowType {
    Modal,
    InContainer
}
