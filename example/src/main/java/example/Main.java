// The example: plays the platform's caller and the user of the project's dialogs, one subcommand per job.
package example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.FormView;
import standin.Forms;
import standin.Scheduler;
import standin.Session;

/**
 * Usage: Main <job> <output folder>. Jobs: downtpl (download the import template
 * of the sample bill's work-experience entry), export [rows] (export that entry's rows, or
 * the rows numbered as "1,3").
 */
public class Main {

    static final String BILL = "demo_bill";
    static final long BILL_ID = 1001L;
    static final String ENTRY = "entryentity";
    static final String ENTRY_ID = "demo_bill_work";
    /** Custom params naming the caller's plug-ins, put on every dialog when the job runs under "plugins". */
    static final Map<String, Object> CALLER_PLUGINS = new java.util.HashMap<>();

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
            case "export":
                report(export(bill, args.length > 2 ? args[2] : null), out);
                break;
            case "import":
                report(importFile(bill, new File(args[2]), args.length > 3 && "--stop".equals(args[3])), out);
                break;
            case "tpl":
                if (args.length > 2) {
                    standin.Store.useDataDir(new File(args[2]));
                }
                template();
                break;
            case "tpllist":
                if (args.length > 2) {
                    standin.Store.useDataDir(new File(args[2]));
                }
                templateList();
                break;
            case "tpldown":
            case "tplpersons":
                standin.Store.useDataDir(new File(args[2]));
                if (args[0].equals("tpldown") && args.length > 3) {
                    System.setProperty("hies.maxF7CountForTplDownload", args[3]);
                }
                report(templateDownload(bill, args[0].equals("tplpersons") ? args[3] : null), out);
                break;
            case "tplimport":
                standin.Store.useDataDir(new File(args[2]));
                report(importFile(bill, new File(args[3]), false), out);
                bill.getModel().getEntryEntity("eduentity").forEach(row -> System.out.println("eduentity row: id=" + row.getPkValue()
                        + ", school=" + row.get("school") + ", degree=" + row.get("degree") + ", tutor="
                        + (row.getDynamicObject("tutor") == null ? "" : row.getDynamicObject("tutor").getString("number"))));
                break;
            case "tplexport":
                standin.Store.useDataDir(new File(args[2]));
                report(templateExport(bill), out);
                break;
            case "plugins":
                withCallerPlugins(args);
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
        param.getCustomParams().putAll(CALLER_PLUGINS);
        return Forms.open(param);
    }

    /** "plugins <output folder> <job> ..." runs the job with the caller's plug-ins named in the dialogs' params. */
    static void withCallerPlugins(String[] args) throws Exception {
        CALLER_PLUGINS.put("importPlugin", CallerImportPlugin.class.getName());
        CALLER_PLUGINS.put("exportPlugin", CallerExportPlugin.class.getName());
        java.util.List<String> job = new java.util.ArrayList<>(java.util.Arrays.asList(args).subList(2, args.length));
        job.add(1, args[1]);
        main(job.toArray(new String[0]));
    }

    /** Selects the entry rows given as "1,3" (all rows when none), opens the export dialog and polls its progress bar until it ends. */
    static FormView export(FormView bill, String rows) throws InterruptedException {
        if (rows != null) {
            bill.selectRows(ENTRY, java.util.Arrays.stream(rows.split(",")).mapToInt(row -> Integer.parseInt(row.trim()) - 1).toArray());
        }
        FormView dialog = openDialog(bill, "hies_multientryexport");
        for (int i = 0; i < 600 && dialog.getDownloads().isEmpty() && !dialog.isClosed(); i++) {
            Thread.sleep(100);
            dialog.pollProgress("progressbarap");
        }
        Function<String, String> text = key -> ((Label) dialog.getControl(key)).getText();
        System.out.println(text.apply("maintitle") + " " + text.apply("remainingtime"));
        return dialog;
    }

    /**
     * Uploads the file to the import dialog, starts the import (and stops it at once when
     * stop), polls until the result is in, prints it and the entry's rows, and downloads the
     * failed-rows report when the dialog offers it.
     */
    static FormView importFile(FormView bill, File file, boolean stop) throws Exception {
        FormView dialog = openDialog(bill, "hies_multientryimport");
        dialog.upload("fileupload", file);
        if (!dialog.getMessages().isEmpty()) {
            return dialog;
        }
        System.out.println("rows in file: " + dialog.getModel().getValue("totalrow"));
        dialog.click("btnstart");
        if (stop) {
            dialog.click("btnstop");
        }
        while (dialog.pollProgress("progressbarap") < 99) {
            Thread.sleep(200);
        }
        Function<String, String> text = key -> ((Label) dialog.getControl(key)).getText();
        String status = dialog.getPageCache().get("currentStatus");
        System.out.println(status + ": total " + text.apply("lbtotalcount2") + ", succeeded " + text.apply("lblsuccesscount2")
                + (dialog.isVisible("flexpanelap1611") ? ", failed " + text.apply("lblfailcount2") : "")
                + ("terminator".equals(status) ? ", not imported " + text.apply("lblterminatorcount") : "")
                + ", time " + text.apply("lblespensem1") + " min " + text.apply("lblespenses1") + " s, ended " + text.apply("lblendtime1"));
        for (DynamicObject row : bill.getModel().getEntryEntity(ENTRY)) {
            StringJoiner line = new StringJoiner(", ", "row: ", "");
            row.getDynamicObjectType().getProperties().forEach(prop -> {
                Object value = row.get(prop.getName());
                line.add(prop.getName() + "=" + (value instanceof DynamicObject ? ((DynamicObject) value).getString("number")
                        : value instanceof Date ? String.format("%tF", value) : value));
            });
            System.out.println(line);
        }
        // The user waits for the task to end, when the failed-rows report is ready.
        Scheduler.await(dialog.getPageCache().get("import_taskPKid"), 60000);
        if (dialog.isVisible("btndownerror")) {
            dialog.click("btndownerror");
        }
        return dialog;
    }

    /**
     * A new import template on the sample bill with both entries. In each entry's tab the user
     * ticks fields (a whole entry, single fields), unticks one, marks one must-input, gives one a
     * display name and one a default, gives a field left out a default, adds a custom field and
     * moves a row, then saves. The saved template is opened again and printed.
     */
    static void template() {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("hies_multientry_tpl");
        FormView tpl = Forms.open(param);
        tpl.setValue("number", "MT-001");
        tpl.setValue("name", "履历引入");
        tpl.setValue("tmpltype", "IMPT");
        tpl.setValue("importtype", "new");
        tpl.setValue("enable", "1");
        tpl.setValue("allocationpolicy", "0");
        tpl.setValue("entity", BILL);
        tpl.setValue("entrytype", ENTRY + ",eduentity");
        // Each entry's tab is a page whose id the template keeps; a dialog is the last form a tab showed.
        Function<String, FormView> tab = key -> Forms.view(com.alibaba.fastjson.JSON.parseObject(
                tpl.getPageCache().get("tabPageId")).getJSONObject(key).getString("tabPageId"));
        Function<FormView, FormView> dialog = view -> Forms.view(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
        java.util.function.BiFunction<FormView, String, Integer> row = (view, field) -> view.getModel()
                .getEntryEntity("treeentryentity").stream().map(r -> r.getString("fieldnumber")).collect(Collectors.toList()).indexOf(field);
        FormView work = tab.apply(ENTRY);
        FormView edu = tab.apply("eduentity");
        TreeView workTree = work.getControl("treeviewap");
        TreeView eduTree = edu.getControl("treeviewap");
        workTree.userCheck(ENTRY, true);
        workTree.userCheck("city", false);
        for (String field : new String[] {"degree", "graddate", "major"}) {
            eduTree.userCheck(field, true);
        }
        work.setValue("ismustinput", true, row.apply(work, "position"));
        edu.selectRows("treeentryentity", row.apply(edu, "graddate"));
        edu.click("displayname");
        Map<String, Object> name = Map.of("displayname", SerializationUtils.toJsonString(new LocaleString("毕业时间")),
                "fieldimportdesc", SerializationUtils.toJsonString(new LocaleString("格式 yyyy-MM-dd")), "isshow", true);
        dialog.apply(edu).returnDataAndClose(SerializationUtils.toJsonString(Map.of("graddate", SerializationUtils.toJsonString(name))));
        edu.selectRows("treeentryentity", row.apply(edu, "degree"));
        edu.click("defvalname");
        dialog.apply(edu).returnDataAndClose(Map.of("childentity", BILL, "fieldnumber", "degree", "defvalprop", "2"));
        work.itemClick("cusfieldtoolbar", "cusnewentry");
        work.selectRows("cusfieldentryentity", 0);
        work.click("deffieldname");
        dialog.apply(work).returnDataAndClose(Map.of("currNodeId", BILL + "." + ENTRY + ".city"));
        work.click("deffieldvalname");
        dialog.apply(work).returnDataAndClose(Map.of("childentity", BILL, "fieldnumber", "city",
                "defvalprop", BusinessDataServiceHelper.loadSingle(2001L, "demo_city")));
        work.selectRows("treeentryentity", row.apply(work, "salary"));
        work.itemClick("fieldcoftoolbar", "new");
        int custom = work.getModel().getEntryCurrentRowIndex("treeentryentity");
        work.setValue("fieldnumber", "remark", custom);
        work.setValue("fieldname", "备注", custom);
        work.selectRows("treeentryentity", row.apply(work, "ismain"));
        work.itemClick("fieldcoftoolbar", "moveentryup");
        tpl.doOperation("save");
        tpl.getMessages().forEach(message -> System.out.println("message: " + message));
        Object pk = tpl.getModel().getDataEntity().getPkValue();
        BillShowParameter again = new BillShowParameter();
        again.setFormId("hies_multientry_tpl");
        again.setPkId(pk);
        IDataModel saved = Forms.open(again).getModel();
        System.out.println("template " + saved.getValue("number") + " (id " + pk + "), entrylist:");
        saved.getEntryEntity("entrylist").forEach(r -> System.out.println("  " + r.get("entrynumber") + " " + r.get("entryname")));
        for (DynamicObject r : saved.getEntryEntity("tpltreeentryentity")) {
            if (r.getLong("pid") == 0L) {
                continue;
            }
            System.out.println(!r.getBoolean("isfield") ? "fields of " + r.get("fieldnumber") + ":" : String.format(
                    "  %-15s %-6s checked=%-5s import=%-5s mustinput=%-5s default=%s", r.get("fieldnumber"), r.get("fieldname"),
                    r.get("ischecked"), r.get("isimport"), r.get("ismustinput"), r.getString("defvalprop").isEmpty() ? ""
                            : r.get("defvalprop") + " (" + r.get("defvalname") + ")"));
        }
        System.out.println("hies_mentry_fieldshowname:");
        for (DynamicObject r : BusinessDataServiceHelper.load("hies_mentry_fieldshowname", "relfieldnumber,number,name,fieldimportdesc,isshow",
                new QFilter[] {new QFilter("reltplId", "=", pk)})) {
            System.out.println("  " + r.get("relfieldnumber") + " " + r.get("number") + " name=" + r.get("name")
                    + " description=" + r.get("fieldimportdesc") + " isshow=" + r.get("isshow"));
        }
    }

    /** The template list, with the scope, import type and entry names its data provider fills in. */
    static void templateList() {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("hies_multientry_tpllist");
        FormView list = Forms.open(param);
        for (DynamicObject r : ((BillList) list.getControl("billlistap")).getRows()) {
            StringJoiner line = new StringJoiner(" | ");
            list.getListColumns().forEach(column -> {
                Object value = r.get(column.getListFieldKey());
                line.add(column.getListFieldKey() + "=" + (value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value));
            });
            System.out.println(line);
        }
    }

    /**
     * Opens the dialog on the whole bill (no entry given, so it lists the configured
     * templates), clicks the button (if any) that shows the template list and selects the
     * template MT-001 in it. Returns the list.
     */
    static FormView chooseTemplate(FormView bill, String formId, String button) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setParentPageId(bill.getPageId());
        param.setCustomParam("formId", BILL);
        param.setCustomParam("pageId", bill.getPageId());
        param.setCustomParam("ListName", bill.getModel().getDataEntityType().getDisplayName().getLocaleValue());
        param.setCustomParam("ServiceAppId", "demo");
        param.getCustomParams().putAll(CALLER_PLUGINS);
        FormView dialog = Forms.open(param);
        if (button != null) {
            dialog.click(button);
        }
        FormView list = Forms.view(dialog.getShownForms().get(dialog.getShownForms().size() - 1).getPageId());
        java.util.List<DynamicObject> rows = ((BillList) list.getControl("billlistap")).getRows();
        list.selectRows("billlistap", java.util.stream.IntStream.range(0, rows.size())
                .filter(i -> "MT-001".equals(rows.get(i).getString("number"))).findFirst().getAsInt());
        return list;
    }

    /**
     * The import dialog's btndowntpl, MT-001 chosen, btnok. With persons ("P001,P003")
     * the user first ticks the person field tutor in the template's education tab and saves
     * it, then clicks btnokcondi, picks the persons in the condition dialog and clicks its btnok.
     * Above the download limit the file comes through the progress dialog, polled until it is there.
     */
    static FormView templateDownload(FormView bill, String persons) throws InterruptedException {
        if (persons != null) {
            tickInTemplate("tutor");
        }
        FormView list = chooseTemplate(bill, "hies_multientryimport", "btndowntpl");
        if (persons == null) {
            list.click("btnok");
        } else {
            list.click("btnokcondi");
            FormView condition = Forms.view(list.getShownForms().get(0).getPageId());
            condition.setValue("tutor", BusinessDataServiceHelper.load("demo_person", "id",
                    new QFilter[] {new QFilter("number", "in", java.util.Arrays.asList(persons.split(",")))}));
            condition.click("btnok");
        }
        FormShowParameter last = list.getShownForms().stream()
                .filter(shown -> "hies_tpldownprogress".equals(shown.getFormId())).findFirst().orElse(null);
        if (last == null) {
            return list;
        }
        System.out.println("the file comes through the progress dialog " + last.getFormId());
        FormView progress = Forms.view(last.getPageId());
        for (int i = 0; i < 600 && progress.getDownloads().isEmpty() && progress.getMessages().isEmpty(); i++) {
            Thread.sleep(100);
            progress.pollProgress("progressbarap");
        }
        return progress;
    }

    /** The user ticks fields of the education entry in the tree of MT-001's education tab and saves the template. */
    static void tickInTemplate(String... fields) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("hies_multientry_tpl");
        param.setPkId(BusinessDataServiceHelper.load("hies_multientry_tpl", "id",
                new QFilter[] {new QFilter("number", "=", "MT-001")})[0].getPkValue());
        FormView tpl = Forms.open(param);
        TreeView tree = Forms.view(com.alibaba.fastjson.JSON.parseObject(tpl.getPageCache().get("tabPageId"))
                .getJSONObject("eduentity").getString("tabPageId")).getControl("treeviewap");
        for (String field : fields) {
            tree.userCheck(field, true);
        }
        tpl.doOperation("save");
    }

    /**
     * The user ticks the education entry's id in MT-001 (so both sheets carry the rows' ids and
     * an edited export imports back as updates), then opens the export dialog on the whole bill,
     * chooses MT-001 in its list and clicks btnok; polls the export until it ends.
     */
    static FormView templateExport(FormView bill) throws InterruptedException {
        tickInTemplate("eduentity.id");
        FormView list = chooseTemplate(bill, "hies_multientryexport", null);
        FormView dialog = (FormView) list.getParentView();
        list.click("btnok");
        for (int i = 0; i < 600 && dialog.getDownloads().isEmpty() && !dialog.isClosed(); i++) {
            Thread.sleep(100);
            dialog.pollProgress("progressbarap");
        }
        return dialog;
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
