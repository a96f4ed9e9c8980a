/*
 * Drives the sample bill's import and export dialogs with caller plug-ins named in the
 * importPlugin and exportPlugin params. The tests check the effect of those plug-ins on downloaded
 * and exported workbooks, on the rows imported into the bill, on the template lists and on the
 * forms the dialogs show. Recorder is one such plug-in: it appends each event args it receives to
 * a static list, which a test clears just before the step it inspects. Templates a test saves are
 * deleted in a finally block, so a failed assertion does not leave them behind.
 */
package kd.hrmp.hies.multientry.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.hrmp.hies.multientry.Dialogs;
import kd.hrmp.hies.multientry.Imports;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.formplugin.ConfiguredTemplateTest;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import standin.FormView;
import standin.Forms;
import standin.Store;

/** The caller's plug-ins of the example, named in the dialogs' importPlugin / exportPlugin. */
class CallerPluginTest {

    /**
     * Two class names in one comma list. open puts this same string into both the import and the
     * export param.
     */
    private static final String PLUGINS = "example.CallerImportPlugin,example.CallerExportPlugin";
    private static final String EXPORT = "hies_multientryexport";

    /**
     * Row 3 of the sheet holds the field key and row 4 the caption, so a changed caption must
     * appear in row 4 of both the downloaded template and the exported file. The export file also
     * carries the bill's data from row 5 on.
     */
    @Test
    void aCaptionChangedBeforeTheHeaderShowsInTheDownloadedAndExportedFiles() throws Exception {
        FormView bill = Dialogs.openBill();
        FormView download = open(bill, Imports.DIALOG, Imports.ENTRY, PLUGINS);
        download.click("btndowntpl");
        FormView export = open(bill, EXPORT, Imports.ENTRY, PLUGINS);
        // The export dialog produces its file by itself. The loop polls the progress bar every 100
        // ms, up to 300 times (about 30 s), until a download appears.
        for (int i = 0; i < 300 && export.getDownloads().isEmpty(); i++) {
            Thread.sleep(100);
            export.pollProgress("progressbarap");
        }

        for (File file : List.of(Dialogs.lastDownload(download), Dialogs.lastDownload(export))) {
            try (Workbook wb = WorkbookFactory.create(file)) {
                Sheet sheet = wb.getSheet("工作经历");
                assertEquals("company", sheet.getRow(3).getCell(1).getStringCellValue());
                assertEquals("*公司名称", sheet.getRow(4).getCell(1).getStringCellValue());
            }
        }
        try (Workbook wb = WorkbookFactory.create(Dialogs.lastDownload(export))) {
            assertEquals("星河科技", wb.getSheet("工作经历").getRow(5).getCell(1).getStringCellValue());
        }
    }

    @Test
    void aFileHandedBackAfterUploadIsTheOneImported() throws Exception {
        FormView bill = Dialogs.openBill();
        File file = Imports.file(bill, List.of(row("甲公司", "10000", "Y"), row("乙公司", "8000", "N")));

        FormView dialog = open(bill, Imports.DIALOG, Imports.ENTRY, PLUGINS);
        dialog.upload("fileupload", file);
        Imports.start(dialog);

        // The two imported rows land at indices 3 and 4, after the bill's existing entry rows.
        // Their "Y" and "N" flags come back as true and false.
        assertEquals("2", Imports.text(dialog, "lblsuccesscount2"));
        DynamicObjectCollection rows = bill.getModel().getEntryEntity(Imports.ENTRY);
        assertEquals(List.of("甲公司", true, "乙公司", false), List.of(rows.get(3).getString("company"), rows.get(3).getBoolean("ismain"),
                rows.get(4).getString("company"), rows.get(4).getBoolean("ismain")));
    }

    @Test
    void aValidatorAddedBeforeInitFailsRowsWithItsMessage() throws Exception {
        FormView bill = Dialogs.openBill();
        // The salaries bracket the limit: 50000 passes and 50000.01 fails, so the check is
        // inclusive at exactly 50000.
        File file = Imports.file(bill, List.of(row("甲公司", "50000", "是"), row("乙公司", "50000.01", "否"), row("丙公司", "7000", "否")));

        // Recorder is named after the caller plug-ins so it also receives the import's events.
        // SEEN is cleared after the upload, so only events from the import itself are kept.
        FormView dialog = open(bill, Imports.DIALOG, Imports.ENTRY, PLUGINS + "," + Recorder.class.getName());
        dialog.upload("fileupload", file);
        Recorder.SEEN.clear();
        Imports.start(dialog);

        assertEquals("2", Imports.text(dialog, "lblsuccesscount2"));
        // failures keys each message by the company in column C. Only 乙公司 failed, and it carries
        // the validator's message.
        assertEquals(Map.of("乙公司", "月薪不能超过50000"), Imports.failures(Imports.report(dialog)));
        BeforeInitValidatorEventArgs args = (BeforeInitValidatorEventArgs) Recorder.SEEN.stream()
                .filter(seen -> seen instanceof BeforeInitValidatorEventArgs).findFirst().get();
        // The recorded args is read after the import ends. Its custom-validator list must hold
        // exactly one handler, the SalaryLimit that the caller plug-in added.
        assertEquals(List.of("SalaryLimit"), args.getAbstractValidateHandler(EntryValidatorEnum.CUSTOM_VALIDATOR).stream()
                .map(handler -> handler.getClass().getSimpleName()).collect(Collectors.toList()));
        DynamicObjectCollection rows = bill.getModel().getEntryEntity(Imports.ENTRY);
        assertEquals(List.of("甲公司", "丙公司"), List.of(rows.get(3).getString("company"), rows.get(4).getString("company")));
    }

    @Test
    void aFilterAddedBeforeTheTemplateListNarrowsIt() {
        // Two templates of each type, one numbered MT- and one XX-, so the filter is checked on
        // both dialogs. The entry key is null here, so each dialog opens on the whole bill.
        Object[] ids = {template("MT-J13", "IMPT"), template("XX-J13", "IMPT"), template("MT-J13E", "EXPT"), template("XX-J13E", "EXPT")};
        try {
            FormView bill = Dialogs.openBill();
            for (String dialog : List.of(Imports.DIALOG, EXPORT)) {
                assertTrue(listed(templateList(open(bill, dialog, null, null))).stream().anyMatch(n -> n.startsWith("XX-J13")), dialog);
                List<String> narrowed = listed(templateList(open(bill, dialog, null, PLUGINS)));
                assertTrue(narrowed.stream().anyMatch(n -> n.startsWith("MT-J13")), dialog);
                // The message is given as a supplier, so the listed numbers are turned into text
                // only when the assertion fails.
                assertTrue(narrowed.stream().allMatch(n -> n.startsWith("MT-")), narrowed::toString);
            }
        } finally {
            Store.delete("hies_multientry_tpl", ids);
        }
    }

    @Test
    void aPageNamedBeforeTheFieldConditionPageIsShownInstead() {
        Object id = template("MT-J13C", "IMPT");
        try {
            FormView list = templateList(open(Dialogs.openBill(), Imports.DIALOG, null, PLUGINS));
            // Selects the list row whose position matches MT-J13C's index among the listed
            // numbers.
            list.selectRows("billlistap", listed(list).indexOf("MT-J13C"));

            list.click("btnokcondi");

            // The form shown last is the page the caller plug-in named, not the field-condition
            // page.
            assertEquals("demo_personpick", list.getShownForms().get(list.getShownForms().size() - 1).getFormId());
        } finally {
            Store.delete("hies_multientry_tpl", id);
        }
    }

    @Test
    void aClassNameThatCannotBeLoadedIsLoggedAndTheOthersStillReceiveTheEvents() throws Exception {
        FormView bill = Dialogs.openBill();
        Recorder.SEEN.clear();
        // System.err is captured to read the plug-in loader's log. The finally block restores it
        // even if opening or the download throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        FormView download;
        try {
            // The names cover four cases: one that cannot be loaded, java.lang.Object (which loads
            // but is not a plug-in), the Recorder and the two caller plug-ins.
            download = open(bill, Imports.DIALOG, Imports.ENTRY, "example.NoSuchPlugin,java.lang.Object," + Recorder.class.getName() + "," + PLUGINS);
            download.click("btndowntpl");
        } finally {
            System.setErr(err);
        }

        // Only the unloadable name is logged as a createInstance error; java.lang.Object produces
        // no such line.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("setPluginInstances example.NoSuchPlugin createInstance error."));
        assertFalse(log.toString(StandardCharsets.UTF_8).contains("java.lang.Object createInstance error"));
        try (Workbook wb = WorkbookFactory.create(Dialogs.lastDownload(download))) {
            // The changed caption shows that the caller plug-ins still ran after the bad names.
            assertEquals("*公司名称", wb.getSheet("工作经历").getRow(4).getCell(1).getStringCellValue());
        }
        // Since SEEN was cleared before the dialog opened, these three events, in this order, are
        // all that opening and one template download deliver to the Recorder.
        assertEquals(List.of(AfterLoadUserPluginEventArgs.class, BeforeCreateHeaderColumnEventArgs.class, AfterQueryRefBdEventArgs.class),
                Recorder.SEEN.stream().map(Object::getClass).collect(Collectors.toList()));
        // Each args points at the bill's view and model, not at the dialog's own. Each also names
        // the bill, its work entry and the "current" template type.
        for (EntryAbstractEventArgs args : Recorder.SEEN) {
            assertSame(bill, args.getFormView());
            assertSame(bill.getModel(), args.getDataModel());
            assertEquals(List.of("demo_bill", "entryentity", "current"), List.of(args.getEntityId(), args.getEntryKey(), args.getTplType()));
        }
    }

    @Test
    void aConfiguredTemplatesDownloadHandsEachQueriedBaseDataToThePlugins() {
        Object id = ConfiguredTemplateTest.template("T13-Q", null);
        try {
            FormView list = templateList(open(Dialogs.openBill(), Imports.DIALOG, null, Recorder.class.getName()));
            list.selectRows("billlistap", listed(list).indexOf("T13-Q"));
            Recorder.SEEN.clear();

            list.click("btnok");

            // Each query is reduced to "field base-data-name row-count" and sorted so the check
            // does not depend on call order. major is queried twice, with 2 rows each time.
            assertEquals(List.of("city demo_city 3", "major demo_major 2", "major demo_major 2", "tutor demo_person 3"), Recorder.SEEN.stream()
                    .filter(args -> args instanceof AfterQueryRefBdEventArgs).map(args -> (AfterQueryRefBdEventArgs) args)
                    .map(args -> args.getFieldId() + " " + args.getBaseDataName() + " " + args.getDatas().length).sorted()
                    .collect(Collectors.toList()));
        } finally {
            Store.delete("hies_multientry_tpl", id);
        }
    }

    /** A caller plug-in that keeps the args of the events it receives. */
    public static class Recorder implements HREntryImportPlugin {
        /**
         * Static and shared by every test, hence the clear before each checked step. A
         * CopyOnWriteArrayList lets the tests iterate it while plug-in calls may still be adding
         * to it.
         */
        static final List<EntryAbstractEventArgs> SEEN = new CopyOnWriteArrayList<>();

        @Override
        public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
            SEEN.add(args);
        }

        @Override
        public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
            SEEN.add(args);
        }

        @Override
        public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
            SEEN.add(args);
        }

        @Override
        public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
            SEEN.add(args);
        }
    }

    /** The dialog on the bill (on the work entry unless entryKey is null), naming the plug-ins in both params. */
    private static FormView open(FormView bill, String formId, String entryKey, String plugins) {
        // Builds the same params as Dialogs.openDialog, plus the two plug-in params.
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setParentPageId(bill.getPageId());
        param.setCustomParam("formId", Dialogs.BILL);
        param.setCustomParam("pageId", bill.getPageId());
        if (entryKey != null) {
            param.setCustomParam("hr_entryKey", entryKey);
            param.setCustomParam("hr_entryId", "demo_bill_work");
        }
        param.setCustomParam("ListName", "员工履历单");
        param.setCustomParam("ServiceAppId", "demo");
        // With null plugins both params are left out, so the dialog runs without caller plug-ins.
        // aFilterAddedBeforeTheTemplateListNarrowsIt uses this to compare against the narrowed
        // list.
        if (plugins != null) {
            param.setCustomParam("importPlugin", plugins);
            param.setCustomParam("exportPlugin", plugins);
        }
        return Forms.open(param);
    }

    /** The template list the dialog shows: the import dialog on btndowntpl, the export dialog at once. */
    private static FormView templateList(FormView dialog) {
        // The import dialog shows its template list only after btndowntpl, while the export dialog
        // shows it on opening. Either way the list is the last form the dialog has shown.
        if (Imports.DIALOG.equals(dialog.getFormShowParameter().getFormId())) {
            dialog.click("btndowntpl");
        }
        return Forms.view(dialog.getShownForms().get(dialog.getShownForms().size() - 1).getPageId());
    }

    private static List<String> listed(FormView list) {
        return ((BillList) list.getControl("billlistap")).getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /** An enabled global template of the bill's two entries. */
    private static Object template(String number, String type) {
        // Saved enabled and of import type "new" on the bill's entryentity and eduentity. The
        // method returns the saved row's primary key for the caller to delete.
        DynamicObject tpl = Store.newObject("hies_multientry_tpl");
        tpl.set("number", number);
        tpl.set("name", number);
        tpl.set("tmpltype", type);
        tpl.set("importtype", "new");
        tpl.set("allocationpolicy", "0");
        tpl.set("enable", "1");
        tpl.set("entity", Store.load("bos_entityobject", Dialogs.BILL));
        tpl.set("entrytype", "entryentity,eduentity");
        return Store.save(tpl)[0].getPkValue();
    }

    /** A row of the work entry's template: company, salary and main-experience flag filled in. */
    private static String[] row(String company, String salary, String isMain) {
        // Columns follow Imports.file. The id cell is null, which leaves it empty, and position,
        // start date and city are the same in every row.
        return new String[] {null, company, "技术", "2020-01-01", salary, isMain, "SZ##深圳"};
    }
}
