package kd.hrmp.hies.multientry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.form.control.Label;
import standin.FormView;
import standin.Scheduler;

/** Files made from the entry's import template and the import dialog driven as the example does. */
public final class Imports {

    public static final String DIALOG = "hies_multientryimport";
    public static final String ENTRY = "entryentity";

    private Imports() {
    }

    /** The import dialog on the bill's work-experience entry. */
    public static FormView dialog(FormView bill) {
        return Dialogs.openDialog(bill, DIALOG, ENTRY, "demo_bill_work");
    }

    /**
     * The entry's template with the rows filled in from row 6 (columns: entryentity_id, company,
     * position, startdate, salary, ismain, city; null leaves a cell empty), after edit has changed
     * the template's sheet.
     */
    public static File file(FormView bill, List<String[]> rows, Consumer<Sheet> edit) throws IOException {
        FormView dialog = dialog(bill);
        dialog.click("btndowntpl");
        File file = File.createTempFile("import", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(Dialogs.lastDownload(dialog)))) {
            Sheet sheet = wb.getSheetAt(0);
            edit.accept(sheet);
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(5 + i);
                for (int c = 0; c < rows.get(i).length; c++) {
                    if (rows.get(i)[c] != null) {
                        row.createCell(c).setCellValue(rows.get(i)[c]);
                    }
                }
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
        }
        return file;
    }

    public static File file(FormView bill, List<String[]> rows) throws IOException {
        return file(bill, rows, sheet -> { });
    }

    /** Uploads the file to a new import dialog on the bill. */
    public static FormView upload(FormView bill, File file) {
        FormView dialog = dialog(bill);
        dialog.upload("fileupload", file);
        return dialog;
    }

    /** Clicks btnstart and polls the progress bar until the result is in. */
    public static void start(FormView dialog) throws InterruptedException {
        dialog.click("btnstart");
        awaitResult(dialog);
    }

    public static void awaitResult(FormView dialog) throws InterruptedException {
        for (int i = 0; i < 300 && dialog.pollProgress("progressbarap") < 99; i++) {
            Thread.sleep(100);
        }
    }

    /** Uploads and imports the rows; returns the dialog. */
    public static FormView run(FormView bill, List<String[]> rows) throws Exception {
        FormView dialog = upload(bill, file(bill, rows));
        start(dialog);
        return dialog;
    }

    public static String text(FormView dialog, String label) {
        return ((Label) dialog.getControl(label)).getText();
    }

    /** Waits for the task to end and downloads the failed-rows report. */
    public static File report(FormView dialog) throws InterruptedException {
        Scheduler.await(dialog.getPageCache().get("import_taskPKid"), 30000);
        dialog.click("btndownerror");
        return Dialogs.lastDownload(dialog);
    }

    /** The failed-rows report's messages (column A) by the failed row's company (column C). */
    public static Map<String, String> failures(File report) throws IOException {
        Map<String, String> failures = new LinkedHashMap<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(report))) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = 5; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String company = row.getCell(2) == null ? "" : row.getCell(2).getStringCellValue();
                failures.put(company, row.getCell(0).getStringCellValue());
            }
        }
        return failures;
    }
}
