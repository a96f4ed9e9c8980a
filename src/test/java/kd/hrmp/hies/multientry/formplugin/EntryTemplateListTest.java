/*
 * Saves a template either through the form's save operation or straight into Store, then opens the
 * template list. listed picks that template's row from the billlistap control by number, expects
 * exactly one such row, and joins its description, import type and entry names. The first test
 * expects allocationpolicy "0" to show 全局, with the entry keys turned into their names joined by
 * "；". The second expects an export template with allocationpolicy "1" and applyscope "2" to show
 * 按角色 and an empty import type.
 */
package kd.hrmp.hies.multientry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Forms;
import standin.Session;
import standin.Store;

class EntryTemplateListTest {

    @Test
    void listsASavedTemplateWithItsScopeAndEntryNames() {
        Session.start();
        BillShowParameter param = new BillShowParameter();
        param.setFormId("hies_multientry_tpl");
        FormView tpl = Forms.open(param);
        tpl.setValue("number", "T8-1");
        tpl.setValue("tmpltype", "IMPT");
        tpl.setValue("importtype", "new");
        tpl.setValue("allocationpolicy", "0");
        tpl.setValue("entity", "demo_bill");
        tpl.setValue("entrytype", "entryentity,eduentity");
        tpl.doOperation("save");

        assertEquals("全局 new 工作经历；教育经历", listed("T8-1"));
    }

    @Test
    void anExportTemplateShowsItsApplyScopeAndNoImportType() {
        Session.start();
        DynamicObject tpl = Store.newObject("hies_multientry_tpl");
        tpl.set("number", "T8-2");
        tpl.set("tmpltype", "EXPT");
        tpl.set("importtype", "new");
        tpl.set("allocationpolicy", "1");
        tpl.set("applyscope", "2");
        tpl.set("entity", Store.load("bos_entityobject", "demo_bill"));
        tpl.set("entrytype", "eduentity");
        Store.save(tpl);

        // The double space is the empty import type between the description and the entry names,
        // even though importtype was set to new.
        assertEquals("按角色  教育经历", listed("T8-2"));
    }

    /** Description, import type and entries of the template's row in the template list. */
    private static String listed(String number) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("hies_multientry_tpllist");
        FormView list = Forms.open(param);
        List<String> rows = ((BillList) list.getControl("billlistap")).getRows().stream()
                .filter(row -> number.equals(row.getString("number")))
                .map(row -> row.get("description") + " " + row.get("importtype") + " " + row.get("entrytype"))
                .collect(Collectors.toList());
        assertEquals(1, rows.size());
        return rows.get(0);
    }
}
