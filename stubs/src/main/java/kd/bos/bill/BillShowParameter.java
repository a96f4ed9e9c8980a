// Stand-in for the platform class kd.bos.bill.BillShowParameter, written from this project's calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Parameters for showing a bill form, with the primary key of the bill to load. */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
