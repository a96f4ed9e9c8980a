// The example: plays the platform's caller and the user of the project's dialogs, one subcommand per job.
package example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import standin.FormView;
import standin.Forms;
import standin.Session;

/**
 * Usage: Main <job> <output folder>. Jobs: downtpl (J1: download the import template
 * of the sample bill's work-experience entry).
 */
public class Main {

    static final String BILL = "demo_bill";
    static final long BILL_ID = 1001L;
    static final String ENTRY = "entryentity";
    static final String ENTRY_ID = "demo_bill_work";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: Main downtpl <output folder>");
            return;
        }
        File out = new File(args[1]);
        out.mkdirs();
        Session.start();
        FormView bill = openBill();
        switch (args[0]) {
            case "downtpl":
                FormView dialog = openDialog(bill, "hies_multientryimport");
                dialog.click("btndowntpl");
                report(dialog, out);
                break;
            default:
                System.out.println("unknown job " + args[0]);
        }
    }

    /** Opens the sample bill page, as the user would from its list. */
    static FormView openBill() {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(BILL);
        param.setPkId(BILL_ID);
        return Forms.open(param);
    }

    /** Opens one of the project's dialogs from the bill page, with the params its caller puts. */
    static FormView openDialog(FormView bill, String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setParentPageId(bill.getPageId());
        param.setCustomParam("formId", BILL);
        param.setCustomParam("pageId", bill.getPageId());
        param.setCustomParam("hr_entryKey", ENTRY);
        param.setCustomParam("hr_entryId", ENTRY_ID);
        param.setCustomParam("ListName", bill.getModel().getDataEntityType().getDisplayName().getLocaleValue());
        param.setCustomParam("ServiceAppId", "demo");
        return Forms.open(param);
    }

    /** Prints what the user would see and copies each downloaded file into the output folder. */
    static void report(FormView view, File out) throws Exception {
        view.getMessages().forEach(message -> System.out.println("message: " + message));
        for (String url : view.getDownloads()) {
            File file = standin.Files.file(url);
            File target = new File(out, file.getName());
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("downloaded: " + target.getPath());
        }
    }
}
