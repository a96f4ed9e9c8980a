// Stand-in for the platform class kd.bos.form.field.TextEdit, written from this project's calls.
package kd.bos.form.field;

/** The editor of a text field. */
public class TextEdit extends FieldEdit {
}
