package kd.hrmp.hies.multientry;

import java.io.File;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import standin.FormView;
import standin.Forms;
import standin.Session;

/** Opens the sample bill and the project's dialogs on it, as the example does. */
public final class Dialogs {

    public static final String BILL = "demo_bill";

    private Dialogs() {
    }

    public static FormView openBill() {
        Session.start();
        BillShowParameter param = new BillShowParameter();
        param.setFormId(BILL);
        param.setPkId(1001L);
        return Forms.open(param);
    }

    /** The dialog on one entry of the bill (entry key and its metadata id), or on the whole bill when both are null. */
    public static FormView openDialog(FormView bill, String formId, String entryKey, String entryId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setParentPageId(bill.getPageId());
        param.setCustomParam("formId", BILL);
        param.setCustomParam("pageId", bill.getPageId());
        if (entryKey != null) {
            param.setCustomParam("hr_entryKey", entryKey);
            param.setCustomParam("hr_entryId", entryId);
        }
        param.setCustomParam("ListName", "员工履历单");
        param.setCustomParam("ServiceAppId", "demo");
        return Forms.open(param);
    }

    public static File lastDownload(FormView view) {
        return standin.Files.file(view.getDownloads().get(view.getDownloads().size() - 1));
    }
}
