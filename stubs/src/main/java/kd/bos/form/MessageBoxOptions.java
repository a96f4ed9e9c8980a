// Stand-in for the platform class kd.bos.form.MessageBoxOptions, written from this project's calls.
package kd.bos.form;

/** The buttons of a message box. */
public enum MessageBoxOptions {
    YesNo
}
