/*
 * The tests open the export dialog on the work entry of the sample bill and poll it through
 * exportAndWait until the maintitle label is set. They then read the downloaded workbook cell by
 * cell with DataFormatter, so values compare as the sheet displays them. One test edits the export
 * and imports it back through the import dialog. Others cancel the export or make it fail, and the
 * last checks one helper on its own.
 */
package kd.hrmp.hies.multientry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.hrmp.hies.multientry.Dialogs;
import kd.hrmp.hies.multientry.business.template.EntryExcelGenerateHelper;
import standin.FormView;

/** The export dialog on one entry of the sample bill, as the example drives it. */
class EntryExportTest {

    private static final String EXPORT = "hies_multientryexport";

    @Test
    void exportsEveryEntryRowInTheGridLayout() throws Exception {
        // demo_bill_work is the entry's metadata id.
        FormView dialog = exportAndWait(Dialogs.openBill(), "demo_bill_work");

        assertEquals("导出成功，总计3条数据", label(dialog, "maintitle"));
        File file = Dialogs.lastDownload(dialog);
        assertEquals("导出数据_员工履历单_工作经历.xlsx", file.getName());
        try (Workbook wb = WorkbookFactory.create(file)) {
            Sheet sheet = wb.getSheet("工作经历");
            assertEquals("员工履历单 # demo_bill", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("工作经历 # entryentity", sheet.getRow(1).getCell(0).getStringCellValue());
            // In this layout the id column comes first, with keys on row 3 and labels on row 4.
            assertEquals(List.of("entryentity_id", "company", "position", "startdate", "salary", "ismain", "city"),
                    texts(sheet.getRow(3)));
            assertEquals(List.of("内码", "*公司", "职位类别", "入职日期", "月薪", "主要经历", "城市"), texts(sheet.getRow(4)));
            // The salary shows two decimals through the cell's format, while the stored value
            // stays numeric, 15000.5, as the check below reads it.
            assertEquals(List.of("1101", "星河科技", "技术", "2018-07-01", "15000.50", "是", "SZ##深圳"), texts(sheet.getRow(5)));
            assertEquals(List.of("1102", "远山贸易", "销售", "2015-03-15", "9800.00", "否", "BJ##北京"), texts(sheet.getRow(6)));
            assertEquals(List.of("1103", "青禾咨询", "管理", "2012-09-01", "12000.00", "否", "SH##上海"), texts(sheet.getRow(7)));
            assertEquals(15000.5, sheet.getRow(5).getCell(4).getNumericCellValue());
            // Nothing follows the three entry rows.
            assertNull(sheet.getRow(8));
        }
    }

    @Test
    void exportsOnlyTheSelectedRows() throws Exception {
        FormView bill = Dialogs.openBill();
        // Rows 0 and 2 are ids 1101 and 1103, so the title counts 2.
        bill.selectRows("entryentity", 0, 2);

        FormView dialog = exportAndWait(bill, "demo_bill_work");

        assertEquals("导出成功，总计2条数据", label(dialog, "maintitle"));
        try (Workbook wb = WorkbookFactory.create(Dialogs.lastDownload(dialog))) {
            Sheet sheet = wb.getSheet("工作经历");
            assertEquals("1101", sheet.getRow(5).getCell(0).getStringCellValue());
            assertEquals("1103", sheet.getRow(6).getCell(0).getStringCellValue());
            assertNull(sheet.getRow(7));
        }
    }

    @Test
    void theExportedFileImportsBackAsUpdatesOfTheSameRows() throws Exception {
        FormView bill = Dialogs.openBill();
        File exported = Dialogs.lastDownload(exportAndWait(bill, "demo_bill_work"));
        File edited = Files.createTempFile("export-edited", ".xlsx").toFile();
        try (Workbook wb = WorkbookFactory.create(exported); OutputStream out = new FileOutputStream(edited)) {
            // Row 6 is the second data row, id 1102.
            Row row = wb.getSheet("工作经历").getRow(6);
            // The company cell is removed and recreated rather than rewritten in place.
            row.removeCell(row.getCell(1));
            row.createCell(1).setCellValue("远山物流");
            wb.write(out);
        }
        // The import dialog on the same entry reads the edited file.
        FormView dialog = Dialogs.openDialog(bill, "hies_multientryimport", "entryentity", "demo_bill_work");

        dialog.upload("fileupload", edited);
        dialog.click("btnstart");
        ProgressBar bar = dialog.getControl("progressbarap");
        // Polls every 100 ms, for up to about 20 seconds, while the progress bar runs.
        for (int i = 0; i < 200 && bar.isStarted(); i++) {
            Thread.sleep(100);
            dialog.pollProgress("progressbarap");
        }

        List<String> rows = new ArrayList<>();
        for (DynamicObject row : bill.getModel().getEntryEntity("entryentity")) {
            rows.add(row.getPkValue() + " " + row.getString("company"));
        }
        // The same ids, with only 1102 renamed: the id column matched each row to its own.
        assertEquals(List.of("1101 星河科技", "1102 远山物流", "1103 青禾咨询"), rows);
    }

    @Test
    void aCancelledExportDownloadsNothing() throws Exception {
        FormView dialog = Dialogs.openDialog(Dialogs.openBill(), EXPORT, "entryentity", "demo_bill_work");

        // Cancelled straight after opening, with one poll to let the dialog react.
        dialog.click("btncancel");
        dialog.pollProgress("progressbarap");

        assertTrue(dialog.isClosed());
        assertEquals(List.of("终止成功"), dialog.getMessages());
        assertTrue(dialog.getDownloads().isEmpty());
    }

    @Test
    void aFailedExportShowsTheErrorAndDownloadsNothing() throws Exception {
        // demo_bill_none makes the export task fail.
        FormView dialog = exportAndWait(Dialogs.openBill(), "demo_bill_none");

        assertEquals(1, dialog.getMessages().size());
        assertTrue(dialog.getMessages().get(0).startsWith("任务处理异常！"));
        assertTrue(dialog.getDownloads().isEmpty());
    }

    @Test
    void aDecimalShownWithThousandSeparatorsIsKeptInItsCell() {
        // A thousands separator does not make a decimal's text count as empty.
        assertFalse(EntryExcelGenerateHelper.isEmptyVal(new DecimalProp(), "12,345.50"));
    }

    /** Opens the export dialog on the work entry (its metadata id as given) and polls until the export ends. */
    private static FormView exportAndWait(FormView bill, String entryId) throws InterruptedException {
        FormView dialog = Dialogs.openDialog(bill, EXPORT, "entryentity", entryId);
        // maintitle stays null until the export ends; polls every 100 ms for up to about 20
        // seconds.
        for (int i = 0; i < 200 && label(dialog, "maintitle") == null; i++) {
            Thread.sleep(100);
            dialog.pollProgress("progressbarap");
        }
        return dialog;
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    private static List<String> texts(Row row) {
        // DataFormatter returns each cell's text as its format displays it, so 15000.5 reads
        // 15000.50.
        DataFormatter formatter = new DataFormatter();
        List<String> texts = new ArrayList<>();
        for (Cell cell : row) {
            texts.add(formatter.formatCellValue(cell));
        }
        return texts;
    }
}
