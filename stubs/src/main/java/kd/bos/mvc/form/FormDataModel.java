// Stand-in for the platform class kd.bos.mvc.form.FormDataModel, written from this project's calls.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

/** Data model of a dynamic form. */
public class FormDataModel extends AbstractFormDataModel {
}
