// Stand-in for the platform class kd.bos.form.MessageBoxResult, written from this project's calls.
package kd.bos.form;

/** The button the user chose in a message box. */
public enum MessageBoxResult {
    Yes,
    No
}
