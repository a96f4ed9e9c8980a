// Stand-in for the platform class kd.bos.form.field.BasedataPropEdit, written from this project's calls.
package kd.bos.form.field;

/** The editor showing a property of a base data field. */
public class BasedataPropEdit extends FieldEdit {
}
