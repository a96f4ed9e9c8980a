// Stand-in for the platform class kd.bos.form.field.ItemClassEdit, written from this project's calls.
package kd.bos.form.field;

/** The editor of an item class field: a base data editor whose base entity comes from a type field. */
public class ItemClassEdit extends BasedataEdit {
}
