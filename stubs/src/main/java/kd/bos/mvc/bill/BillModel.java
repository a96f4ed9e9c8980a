// Stand-in for the platform class kd.bos.mvc.bill.BillModel, written from this project's calls.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.AbstractFormDataModel;

/** Data model of a bill form. */
public class BillModel extends AbstractFormDataModel {
}
