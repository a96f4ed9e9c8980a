// Stand-in for the platform class kd.bos.form.field.BasedataEdit, written from this project's calls.
package kd.bos.form.field;

/** The editor of a base data field. */
public class BasedataEdit extends FieldEdit {
}
