/*
 * The tests build import files from row arrays with the Imports helpers, upload them to the import
 * dialog on the bill, and read the dialog's labels and messages. They also read the currentStatus
 * value in the page cache and the bill's entry rows. That status becomes upload after a good file,
 * stays init after a rejected one, and ends as finished after a full run or terminator after a
 * stop. Failed rows come back in a report workbook that copies their input next to the message.
 */
package kd.hrmp.hies.multientry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.Dialogs;
import kd.hrmp.hies.multientry.Imports;
import standin.FormView;

/** Upload, check, import, failed-rows report and stop through the import dialog, as the example drives it. */
class EntryImportDialogTest {

    /**
     * Columns are id, company, position, start date, salary, main-experience flag and city; the
     * null id makes each row a new one.
     */
    private static final String[] GOOD_1 = {null, "甲公司", "管理", "2020-01-01", "10000", "是", "SZ##深圳"};
    private static final String[] GOOD_2 = {null, "乙公司", "技术", "2021-02-03", "8000.5", "否", "BJ##北京"};
    private static final String[] GOOD_3 = {null, "丙公司", "销售", "2019-05-06", "7000", "否", "SH##上海"};
    /**
     * The salary abc is not a number, and the position 经理 is not an option.
     */
    private static final String[] BAD_NUMBER = {null, "丁公司", "技术", "2022-01-01", "abc", "否", "SH##上海"};
    private static final String[] BAD_COMBO = {null, "戊公司", "经理", "2022-01-01", "5000", "否", "SH##上海"};

    @Test
    void uploadShowsTheRowCount() throws Exception {
        FormView bill = Dialogs.openBill();

        FormView dialog = Imports.upload(bill, Imports.file(bill, List.of(GOOD_1, GOOD_2, BAD_NUMBER)));

        assertTrue(dialog.getMessages().isEmpty(), dialog.getMessages().toString());
        // All three rows count, the bad salary too: upload does not check the values.
        assertEquals(3, dialog.getModel().getValue("totalrow"));
        assertEquals("upload", dialog.getPageCache().get("currentStatus"));
    }

    @Test
    void uploadNamesWhatIsWrong() throws Exception {
        FormView bill = Dialogs.openBill();
        // In the first file cell A1 names another form, the second file loses the company key on
        // row 3, and the third has no rows.
        File otherForm = Imports.file(bill, List.<String[]>of(GOOD_1), sheet -> replace(sheet, 0, 0, "其他单 # other_bill"));
        File noCompany = Imports.file(bill, List.<String[]>of(GOOD_1), sheet -> sheet.getRow(3).removeCell(sheet.getRow(3).getCell(1)));
        File noData = Imports.file(bill, List.of());

        // Messages give the sheet and the 1-based row: 1 for the form header, 4 for the key row at
        // index 3.
        assertMessage(bill, otherForm, "“工作经历”第1行", "other_bill");
        assertMessage(bill, noCompany, "“工作经历”第4行", "company（公司）");
        assertMessage(bill, noData, "没有可导入的数据");
    }

    @Test
    void importsTheGoodRowsIntoTheBillsEntry() throws Exception {
        FormView bill = Dialogs.openBill();

        // Good and bad rows alternate, five in all.
        FormView dialog = Imports.run(bill, List.of(GOOD_1, BAD_NUMBER, GOOD_2, BAD_COMBO, GOOD_3));

        assertEquals("finished", dialog.getPageCache().get("currentStatus"));
        assertEquals("5", Imports.text(dialog, "lbtotalcount2"));
        assertEquals("3", Imports.text(dialog, "lblsuccesscount2"));
        assertEquals("2", Imports.text(dialog, "lblfailcount2"));
        assertFalse(Imports.text(dialog, "lblespenses1").isEmpty());
        // The end time begins with a yyyy-MM-dd date.
        assertTrue(Imports.text(dialog, "lblendtime1").matches("\\d{4}-\\d{2}-\\d{2}.*"), Imports.text(dialog, "lblendtime1"));
        DynamicObjectCollection rows = bill.getModel().getEntryEntity(Imports.ENTRY);
        // The bill's three rows plus the three good ones, appended in file order from index 3.
        assertEquals(6, rows.size());
        DynamicObject added = rows.get(3);
        assertEquals("甲公司", added.getString("company"));
        // The option 管理 is stored as 1.
        assertEquals("1", added.getString("position"));
        assertEquals("2020-01-01", String.format("%tF", (Date) added.get("startdate")));
        assertEquals(0, new BigDecimal("10000").compareTo((BigDecimal) added.get("salary")));
        assertTrue(added.getBoolean("ismain"));
        assertEquals("SZ", added.getDynamicObject("city").getString("number"));
        assertEquals(List.of("乙公司", "丙公司"), List.of(rows.get(4).getString("company"), rows.get(5).getString("company")));
    }

    @Test
    void failedRowsReportCopiesTheInputWithTheMessages() throws Exception {
        FormView bill = Dialogs.openBill();
        FormView dialog = Imports.run(bill, List.of(GOOD_1, BAD_NUMBER));

        // The report button shows once a row has failed.
        assertTrue(dialog.isVisible("btndownerror"));
        File report = Imports.report(dialog);

        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(report))) {
            Sheet sheet = wb.getSheet("工作经历");
            // The report shifts everything one column right and leaves column 0 for the message.
            assertEquals("员工履历单 # demo_bill", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("company", sheet.getRow(3).getCell(2).getStringCellValue());
            // Last row index 5 means one data row: the good row is left out of the report.
            assertEquals(5, sheet.getLastRowNum());
            Row failed = sheet.getRow(5);
            assertEquals("F列[月薪]：“abc”格式不正确。", failed.getCell(0).getStringCellValue());
            // Starts at 1 to skip the null id.
            for (int c = 1; c < BAD_NUMBER.length; c++) {
                assertEquals(BAD_NUMBER[c], failed.getCell(c + 1).getStringCellValue());
            }
        }
    }

    @Test
    void stopEndsTheImportAsTerminated() throws Exception {
        FormView bill = Dialogs.openBill();
        FormView dialog = Imports.upload(bill, Imports.file(bill, List.of(GOOD_1, GOOD_2)));

        dialog.click("btnstart");
        // The task's status key is built from the task id kept in the page cache.
        String status = MethodUtil.getTaskCachePath(dialog.getPageCache().get("import_taskPKid"), ImportCacheKeyType.IMPORT, "status");
        // Waits every 20 ms, for up to about 2 seconds, until the task reports run, so the stop
        // meets a running import.
        for (int i = 0; i < 100 && !"run".equals(HRAppCache.get("hies").get(status, String.class)); i++) {
            Thread.sleep(20);
        }
        dialog.click("btnstop");
        Imports.awaitResult(dialog);

        assertEquals("terminator", dialog.getPageCache().get("currentStatus"));
        assertEquals("0", Imports.text(dialog, "lblsuccesscount2"));
        // Both rows count as terminated, and none reached the bill, which keeps its three rows.
        assertEquals("2", Imports.text(dialog, "lblterminatorcount"));
        assertEquals(3, bill.getModel().getEntryEntity(Imports.ENTRY).size());
    }

    private static void assertMessage(FormView bill, File file, String... parts) {
        // Each file gets its own upload, and a rejected file must yield exactly one message that
        // contains every part.
        FormView dialog = Imports.upload(bill, file);
        assertEquals(1, dialog.getMessages().size());
        for (String part : parts) {
            assertTrue(dialog.getMessages().get(0).contains(part), dialog.getMessages().get(0));
        }
        assertEquals("init", dialog.getPageCache().get("currentStatus"));
    }

    /** Replaces a template cell (the template writes inline strings, which POI does not rewrite in place). */
    private static void replace(Sheet sheet, int row, int col, String value) {
        sheet.getRow(row).removeCell(sheet.getRow(row).getCell(col));
        sheet.getRow(row).createCell(col).setCellValue(value);
    }
}
