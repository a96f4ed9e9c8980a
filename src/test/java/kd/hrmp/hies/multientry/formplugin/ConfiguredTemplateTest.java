/*
 * The tests build configured templates the way a user does, through the template page. They then
 * drive the import dialog's template list, the export dialog, the downloaded workbooks and the
 * import of edited copies. template and newTemplate save a template that importList or export then
 * find by number, so each test saves its own number before opening a list; select takes the first
 * row with that number. fill copies a downloaded file and applies set edits, which find columns on
 * a sheet's key row. texts, sheets, rows and last read the results back for the assertions.
 */
package kd.hrmp.hies.multientry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.hrmp.hies.multientry.Dialogs;
import kd.hrmp.hies.multientry.Imports;
import standin.FormView;
import standin.Forms;
import standin.Session;
import standin.Store;

/** Configured templates in use: the template lists, the download, the import and the export. */
public class ConfiguredTemplateTest {

    /**
     * Form id of the import dialog, whose btndowntpl button shows the template list.
     */
    private static final String IMPORT = "hies_multientryimport";

    @Test
    void j9DownloadsOneSheetPerTemplateEntryWithItsDdmAndTheCodeTable() throws Exception {
        template("T9-1", null);
        FormView list = importList(Dialogs.openBill(), "T9-1");

        // Below the download limit the file comes straight to the list, which then closes.
        list.click("btnok");

        try (Workbook wb = WorkbookFactory.create(Dialogs.lastDownload(list))) {
            // Each entry sheet is followed by its hidden DDM sheet, at indexes 1 and 3. The
            // code-table sheet comes last because template marked major as a sheet.
            assertEquals(List.of("工作经历", "工作经历_1DDM", "教育经历", "教育经历_1DDM", "专业码表"), sheets(wb));
            assertTrue(wb.isSheetHidden(1) && wb.isSheetHidden(3));
            Sheet codes = wb.getSheet("专业码表");
            // The code table's header and first code: the combined number##name column, then
            // number and name apart.
            assertEquals(List.of("编码##名称", "编码", "名称"), texts(codes.getRow(0)));
            assertEquals(List.of("CS##计算机科学", "CS", "计算机科学"), texts(codes.getRow(1)));
        }
        assertTrue(list.isClosed());
    }

    @Test
    void aboveTheDownloadLimitTheFileComesThroughTheProgressDialog() throws Exception {
        template("T9-2", null);
        FormView list = importList(Dialogs.openBill(), "T9-2");

        // Lowering the limit to 2 sends this download through the progress dialog. The finally
        // clears the property so later tests run without it.
        System.setProperty("hies.maxF7CountForTplDownload", "2");
        try {
            list.click("btnok");
        } finally {
            System.clearProperty("hies.maxF7CountForTplDownload");
        }

        // The first form shown is the progress dialog rather than a file.
        assertEquals("hies_tpldownprogress", list.getShownForms().get(0).getFormId());
        FormView progress = Forms.view(list.getShownForms().get(0).getPageId());
        // Polls every 100 ms, at most 300 times, about 30 seconds, until the progress dialog holds
        // a file.
        for (int i = 0; i < 300 && progress.getDownloads().isEmpty(); i++) {
            Thread.sleep(100);
            progress.pollProgress("progressbarap");
        }
        // The progress route yields the same sheets as the direct download.
        try (Workbook wb = WorkbookFactory.create(Dialogs.lastDownload(progress))) {
            assertEquals(List.of("工作经历", "工作经历_1DDM", "教育经历", "教育经历_1DDM", "专业码表"), sheets(wb));
        }
    }

    @Test
    void j10TheChosenPersonsGiveRowsOfTheirEntrysSheet() throws Exception {
        template("T10-1", null);
        FormView list = importList(Dialogs.openBill(), "T10-1");
        // This template offers the condition button beside btnok.
        assertTrue(list.isVisible("btnokcondi"));

        list.click("btnokcondi");
        FormView condition = Forms.view(list.getShownForms().get(0).getPageId());
        // Two tutors chosen in the condition form give two rows of the education sheet.
        condition.setValue("tutor", List.of(4001L, 4003L));
        condition.click("btnok");

        try (Workbook wb = WorkbookFactory.create(Dialogs.lastDownload(list))) {
            Sheet edu = wb.getSheet("教育经历");
            // On a later sheet the key row is index 2, one higher than on the first sheet.
            int tutor = texts(edu.getRow(2)).indexOf("tutor");
            // Rows 4 and 5 are the first two data rows of the education sheet, each holding a
            // chosen person as number##name.
            assertEquals(List.of("P001##张明", "P003##王芳"), List.of(edu.getRow(4).getCell(tutor).getStringCellValue(),
                    edu.getRow(5).getCell(tutor).getStringCellValue()));
            // Column 0, the school, is left empty.
            assertEquals("", edu.getRow(4).getCell(0).getStringCellValue());
            // Rows 0 to 4 only: the work sheet keeps its five header rows and gets no data rows.
            assertEquals(5, wb.getSheet("工作经历").getLastRowNum() + 1);
        }
    }

    @Test
    void rowsOnTwoSheetsLandInBothEntries() throws Exception {
        template("T11-1", null);
        FormView bill = Dialogs.openBill();
        FormView list = importList(bill, "T11-1");
        list.click("btnok");
        // Row 5 is the first data row of the first sheet and row 4 that of the second, because the
        // template row on the first sheet pushes everything there down by one.
        File file = fill(Dialogs.lastDownload(list), wb -> {
            set(wb.getSheet("工作经历"), 5, "company:云端网络", "position:技术", "salary:18000");
            set(wb.getSheet("教育经历"), 4, "school:东海学院", "degree:本科", "major:FIN##金融", "tutor:P002##李华");
        });

        FormView dialog = Imports.upload(bill, file);
        // Rows on both sheets count together: one on each gives 2.
        assertEquals(2, dialog.getModel().getValue("totalrow"));
        Imports.start(dialog);

        assertEquals("2", Imports.text(dialog, "lblsuccesscount2"));
        DynamicObject work = last(bill, "entryentity");
        // The option 技术 is stored as its value 2.
        assertEquals("云端网络 2 18000", work.get("company") + " " + work.get("position") + " " + ((java.math.BigDecimal) work.get("salary")).toPlainString());
        DynamicObject edu = last(bill, "eduentity");
        // The option 本科 is stored as 1, and the base-data fields are checked by their numbers.
        assertEquals("东海学院 1 FIN P002", edu.get("school") + " " + edu.get("degree") + " "
                + edu.getDynamicObject("major").getString("number") + " " + edu.getDynamicObject("tutor").getString("number"));
    }

    @Test
    void j12ExportsTheBillInTheTemplateLayoutAndTheEditedFileImportsBackAsUpdates() throws Exception {
        template("T12-1", null);
        FormView bill = Dialogs.openBill();

        // The bill's own rows, laid out as the template defines.
        File exported = export(bill, "T12-1");
        try (Workbook wb = WorkbookFactory.create(exported)) {
            Sheet work = wb.getSheet("工作经历");
            // The first work row, 1101, with the id column last as the template orders it.
            assertEquals(List.of("星河科技", "技术", "2018-07-01", "15000.5", "是", "SZ##深圳", "1101"), texts(work.getRow(5)));
            // Five header rows plus the bill's three work rows give 8.
            assertEquals(8, work.getLastRowNum() + 1);
            Sheet edu = wb.getSheet("教育经历");
            // Row 5 of the education sheet is its second data row, id 1202, with an empty tutor.
            assertEquals(List.of("北方理工", "硕士", "2015-01-15", "3.8", "否", "FIN##金融", "", "1202"), texts(edu.getRow(5)));
        }
        // The salary of row 1101 and the degree of row 1202 change, and their ids stay in place.
        File edited = fill(exported, wb -> {
            set(wb.getSheet("工作经历"), 5, "salary:16500");
            set(wb.getSheet("教育经历"), 5, "degree:博士");
        });
        // The edited copy is uploaded and imported in one step.
        Imports.start(Imports.upload(bill, edited));

        // Still three rows: the edited rows carry their ids and update, and none is added.
        assertEquals(3, bill.getModel().getEntryEntity("entryentity").size());
        assertEquals("16500", ((java.math.BigDecimal) bill.getModel().getEntryEntity("entryentity").get(0).get("salary")).toPlainString());
        assertEquals(2, bill.getModel().getEntryEntity("eduentity").size());
        // The option 博士 is stored as 3.
        assertEquals("3", bill.getModel().getEntryEntity("eduentity").get(1).get("degree"));
    }

    @Test
    void anExportTemplatesBaseDataFieldIsExportedByNumberAndName() throws Exception {
        // An export template on the work entry alone, with three fields ticked in its tree.
        FormView tpl = newTemplate("T12-2", "EXPT", "entryentity");
        for (String field : new String[] {"company", "salary", "city"}) {
            ((TreeView) tab(tpl, "entryentity").getControl("treeviewap")).userCheck(field, true);
        }
        tpl.doOperation("save");

        try (Workbook wb = WorkbookFactory.create(export(Dialogs.openBill(), "T12-2"))) {
            Sheet work = wb.getSheet("工作经历");
            // Keys are on row 3 here, and the city base data splits into a number column and a
            // name column.
            assertEquals(List.of("company", "salary", "city.number", "city.name"), texts(work.getRow(3)));
            assertEquals(List.of("星河科技", "15000.5", "SZ", "深圳"), texts(work.getRow(5)));
        } finally {
            // The template is deleted even when an assertion fails.
            Store.delete("hies_multientry_tpl", tpl.getModel().getDataEntity().getPkValue());
        }
    }

    @Test
    void theListShowsOnlyEnabledTemplatesOfTheUsersScopeNewestNumberFirst() {
        // Scope rows point either at user 1, whose template appears in the list, or at this other
        // user, whose template does not.
        Session.start();
        DynamicObject other = Store.newObject("bos_user");
        other.set("number", "other");
        Store.save(other);
        // Global and enabled, global and disabled, then three scoped by user or organization;
        // policy 1 is the one that carries scope rows.
        stored("T9-S-on", "1", "0", null, null);
        stored("T9-S-off", "0", "0", null, null);
        stored("T9-S-user", "1", "1", "userlist", Store.load("bos_user", 1L));
        stored("T9-S-otheruser", "1", "1", "userlist", other);
        stored("T9-S-org", "1", "1", "orglist", Store.load("bos_org", 100000L));

        FormView dialog = Dialogs.openDialog(Dialogs.openBill(), IMPORT, null, null);
        dialog.click("btndowntpl");
        // The template list is the first form the dialog shows.
        FormView list = Forms.view(dialog.getShownForms().get(0).getPageId());

        // The disabled template and the other user's template drop out. The remaining three come
        // in descending number order: user, org, on. The prefix filter keeps out templates saved
        // by other tests.
        assertEquals(List.of("T9-S-user", "T9-S-org", "T9-S-on"), ((BillList) list.getControl("billlistap")).getRows().stream()
                .map(r -> r.getString("number")).filter(n -> n.startsWith("T9-S-")).collect(Collectors.toList()));
    }

    @Test
    void theFirstEntrySheetCarriesTheTemplateRowAndTheLaterOnesStartOneRowHigher() throws Exception {
        template("T9-3", null);
        FormView list = importList(Dialogs.openBill(), "T9-3");

        list.click("btnok");

        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(Dialogs.lastDownload(list)))) {
            Sheet work = wb.getSheet("工作经历");
            // Row 0 holds the template's number # name and its import type; row 1 holds the
            // entry's name # key.
            assertEquals(List.of("T9-3 # T9-3", "新增并更新"), texts(work.getRow(0)).subList(0, 2));
            assertEquals("工作经历 # entryentity", work.getRow(1).getCell(0).getStringCellValue());
            // Keys on row 3 and labels on row 4, with the id column last.
            assertEquals(List.of("company", "position", "startdate", "salary", "ismain", "city", "entryentity_id"), texts(work.getRow(3)));
            assertEquals(List.of("*公司", "职位类别", "入职日期", "月薪", "主要经历", "城市", "内码"), texts(work.getRow(4)));
            // The position column's validation covers the data rows from 6 to 10001.
            assertEquals("B6:B10001", wb.getSheet("工作经历").getDataValidations().get(0).getRegions().getCellRangeAddress(0).formatAsString());
            Sheet edu = wb.getSheet("教育经历");
            // The education sheet has no template row, so its entry header is row 0, its keys row
            // 2 and its labels row 3.
            assertEquals("教育经历 # eduentity", edu.getRow(0).getCell(0).getStringCellValue());
            assertEquals(List.of("school", "degree", "graddate", "score", "fulltime", "major", "tutor", "eduentity_id"), texts(edu.getRow(2)));
            assertEquals("*学校", edu.getRow(3).getCell(0).getStringCellValue());
            // Its validation starts one row higher, at 5, and ends at the same row 10001.
            assertEquals("B5:B10001", wb.getSheet("教育经历").getDataValidations().get(0).getRegions().getCellRangeAddress(0).formatAsString());
        }
    }

    @Test
    void theTemplatesUniqueFieldDecidesAndWithoutOneOnlyTheRowsIdUpdates() throws Exception {
        // School is the unique field of the education entry; the work entry has none.
        template("T11-2", "school");
        FormView bill = Dialogs.openBill();
        FormView list = importList(bill, "T11-2");
        list.click("btnok");
        // Work row 5 repeats 星河科技 without an id, and work row 6 carries id 1102. Education row 4
        // names 华南大学 without an id, and education row 5 carries id 1202 with a new school.
        File file = fill(Dialogs.lastDownload(list), wb -> {
            set(wb.getSheet("工作经历"), 5, "company:星河科技", "salary:1");
            set(wb.getSheet("工作经历"), 6, "company:远山贸易二部", "salary:2", "entryentity_id:1102");
            set(wb.getSheet("教育经历"), 4, "school:华南大学", "degree:博士");
            set(wb.getSheet("教育经历"), 5, "school:西湖大学", "degree:硕士", "eduentity_id:1202");
        });

        Imports.start(Imports.upload(bill, file));

        // With no unique field the work entry goes by id. 1102 is renamed, and the id-less 星河科技 is
        // appended even though 1101 has that company.
        assertEquals(List.of("1101 星河科技", "1102 远山贸易二部", "1103 青禾咨询", "new 星河科技"), rows(bill, "entryentity", "company"));
        // With school unique, 华南大学 updates 1201. 西湖大学 is appended and 1202 stays unchanged despite
        // its id.
        assertEquals(List.of("1201 华南大学", "1202 北方理工", "new 西湖大学"), rows(bill, "eduentity", "school"));
        // Row 1201 took 博士, stored as 3.
        assertEquals("3", bill.getModel().getEntryEntity("eduentity").get(0).get("degree"));
    }

    /**
     * A template of both entries made as the template page makes one: each entry ticked whole in its tab, the major
     * a code-table sheet, the education entry's unique field as given (none when null). Returns its id.
     */
    public static Object template(String number, String eduUnique) {
        // An import template over both entries.
        FormView tpl = newTemplate(number, "IMPT", "entryentity,eduentity");
        if (eduUnique != null) {
            // Row 1 of the unique-field grid is the education entry, the second one in entrytype.
            tpl.setValue("entryuniqueval", eduUnique, 1);
        }
        // Ticking the entry's own node in each tab's tree takes the entry whole.
        for (String entry : new String[] {"entryentity", "eduentity"}) {
            ((TreeView) tab(tpl, entry).getControl("treeviewap")).userCheck(entry, true);
        }
        FormView edu = tab(tpl, "eduentity");
        // The row index of major in the tab's field grid marks that field as a code-table sheet.
        edu.setValue("issheet", "1", edu.getModel().getEntryEntity("treeentryentity").stream()
                .map(r -> r.getString("fieldnumber")).collect(Collectors.toList()).indexOf("major"));
        tpl.doOperation("save");
        return tpl.getModel().getDataEntity().getPkValue();
    }

    /** A new enabled global template of the sample bill, its header filled in as the user fills it. */
    private static FormView newTemplate(String number, String type, String entries) {
        Session.start();
        BillShowParameter param = new BillShowParameter();
        param.setFormId("hies_multientry_tpl");
        FormView tpl = Forms.open(param);
        tpl.setValue("number", number);
        tpl.setValue("name", number);
        tpl.setValue("tmpltype", type);
        tpl.setValue("importtype", "updateandnew");
        tpl.setValue("enable", "1");
        // Policy 0 is the global scope; stored uses 1 together with scope rows.
        tpl.setValue("allocationpolicy", "0");
        tpl.setValue("entity", "demo_bill");
        tpl.setValue("entrytype", entries);
        return tpl;
    }

    private static FormView tab(FormView tpl, String entry) {
        // The page cache keeps a JSON object from each entry key to its tab's page id.
        return Forms.view(JSON.parseObject(tpl.getPageCache().get("tabPageId")).getJSONObject(entry).getString("tabPageId"));
    }

    /** A template row stored as the template list's user sees it: enabled or not, global or with one scope row. */
    private static void stored(String number, String enable, String policy, String scope, DynamicObject scopeValue) {
        // Saved straight to the store, without the template page.
        DynamicObject tpl = Store.newObject("hies_multientry_tpl");
        tpl.set("number", number);
        tpl.set("enable", enable);
        tpl.set("allocationpolicy", policy);
        tpl.set("entity", Store.load("bos_entityobject", "demo_bill"));
        tpl.set("entrytype", "entryentity,eduentity");
        if (scope != null) {
            // The userlist collection takes the user in its user field; any other scope collection
            // gets org.
            tpl.getDynamicObjectCollection(scope).addNew().set("userlist".equals(scope) ? "user" : "org", scopeValue);
        }
        Store.save(tpl);
    }

    /** The import dialog on the whole bill, btndowntpl clicked, the template selected in the list it shows. */
    private static FormView importList(FormView bill, String number) {
        FormView dialog = Dialogs.openDialog(bill, IMPORT, null, null);
        dialog.click("btndowntpl");
        // The template list is the first form the dialog shows.
        FormView list = Forms.view(dialog.getShownForms().get(0).getPageId());
        select(list, number);
        return list;
    }

    /** The export dialog on the whole bill with the template chosen: the exported file. */
    private static File export(FormView bill, String number) throws InterruptedException {
        FormView dialog = Dialogs.openDialog(bill, "hies_multientryexport", null, null);
        // The export dialog shows its template list as soon as it opens.
        FormView list = Forms.view(dialog.getShownForms().get(0).getPageId());
        select(list, number);

        list.click("btnok");
        // Polls every 100 ms, for up to about 30 seconds, until the dialog holds a download.
        for (int i = 0; i < 300 && dialog.getDownloads().isEmpty(); i++) {
            Thread.sleep(100);
            dialog.pollProgress("progressbarap");
        }
        return Dialogs.lastDownload(dialog);
    }

    private static void select(FormView list, String number) {
        List<DynamicObject> rows = ((BillList) list.getControl("billlistap")).getRows();
        // Selects the first row with that number; getAsInt throws NoSuchElementException when the
        // list has none.
        list.selectRows("billlistap", IntStream.range(0, rows.size())
                .filter(i -> number.equals(rows.get(i).getString("number"))).findFirst().getAsInt());
    }

    /**
     * Lets the edits passed to fill be lambdas that throw IOException.
     */
    private interface Edit {
        void apply(Workbook wb) throws IOException;
    }

    /** A copy of the file after the edit. */
    private static File fill(File source, Edit edit) throws IOException {
        // The source is only read, so one download can be edited into several copies.
        File file = File.createTempFile("tpl", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(source))) {
            edit.apply(wb);
            // Written while the workbook is still open, before the outer try closes it.
            try (FileOutputStream out = new FileOutputStream(file)) {
                wb.write(out);
            }
        }
        return file;
    }

    /** Sets "key:value" cells of the row (0-based), the column found on the key row (row 4 of the first sheet, else 3). */
    private static void set(Sheet sheet, int rowIndex, String... cells) {
        // The first sheet carries the template row, so its keys sit one row lower than on the
        // later sheets.
        List<String> keys = texts(sheet.getRow(sheet.getWorkbook().getSheetIndex(sheet) == 0 ? 3 : 2));
        // A missing row is created, and an existing row keeps its other cells.
        Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        for (String cell : cells) {
            // Limit 2 keeps any further colon inside the value.
            String[] kv = cell.split(":", 2);
            // The key's position on the key row gives the column, and createCell replaces whatever
            // cell is there.
            row.createCell(keys.indexOf(kv[0])).setCellValue(kv[1]);
        }
    }

    private static DynamicObject last(FormView bill, String entry) {
        List<DynamicObject> rows = bill.getModel().getEntryEntity(entry);
        return rows.get(rows.size() - 1);
    }

    /** The entry's rows as "id field" ("new" for rows the import added). */
    private static List<String> rows(FormView bill, String entry, String field) {
        // The sample rows have ids below 10000; ids at or above it are shown as new, as for rows
        // the import added.
        return bill.getModel().getEntryEntity(entry).stream()
                .map(r -> (r.getLong("id") < 10000 ? String.valueOf(r.getLong("id")) : "new") + " " + r.get(field))
                .collect(Collectors.toList());
    }

    private static List<String> sheets(Workbook wb) {
        return IntStream.range(0, wb.getNumberOfSheets()).mapToObj(wb::getSheetName).collect(Collectors.toList());
    }

    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        for (Cell cell : row) {
            // Numeric cells go through BigDecimal and lose trailing zeros: 15000.5 stays 15000.5
            // and 1101.0 becomes 1101. toPlainString keeps 18000 from printing as 1.8E+4.
            texts.add(cell.getCellType() == org.apache.poi.ss.usermodel.CellType.NUMERIC
                    ? new java.math.BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString()
                    : cell.getStringCellValue());
        }
        return texts;
    }
}
