// Stand-in for the platform class kd.bos.bill.OperationStatus, written from this project's calls.
package kd.bos.bill;

/** The status a form is shown in: adding a new record, editing or viewing. */
public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
