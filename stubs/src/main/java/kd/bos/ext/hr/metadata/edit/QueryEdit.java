// Stand-in for the platform class kd.bos.ext.hr.metadata.edit.QueryEdit, written from this project's calls.
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

/** Editor of a query field: a base data editor whose choices come from a query entity. */
public class QueryEdit extends BasedataEdit {
}
