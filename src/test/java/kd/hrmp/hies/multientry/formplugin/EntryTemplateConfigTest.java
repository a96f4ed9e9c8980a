/*
 * Drives the template form for the demo_bill bill the way a user would, by ticking tree nodes,
 * editing grid rows, answering dialogs and clicking toolbar buttons, and then checks the
 * template's rows, each entry's tab grid and what is stored on save. Every test starts from
 * newTemplate, which starts a session and fills the header. Each entry's tab view is reached
 * through the tabPageId JSON the template keeps in its page cache. A dialog is answered by taking
 * the last form a view showed and calling returnDataAndClose on it, so each such click must come
 * right before its shown call. fieldRows and grid turn rows into strings so whole layouts can be
 * compared at once.
 */
package kd.hrmp.hies.multientry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Forms;
import standin.Session;
import standin.Store;

class EntryTemplateConfigTest {

    @Test
    void configuresSavesAndReopensATemplateOfBothEntries() {
        // Each comma-separated key in entrytype becomes its own tab, and after reopening the
        // entrylist rows follow this order.
        FormView tpl = newTemplate("T7-1", "new", "entryentity,eduentity");
        FormView work = tab(tpl, "entryentity");
        FormView edu = tab(tpl, "eduentity");
        // userCheck returns whether the tree accepted the check, and test 3 shows a refused check
        // returning false. Ticking the entry node ticks all of its fields, which is why city has
        // to be unticked afterwards.
        assertTrue(tree(work).userCheck("entryentity", true));
        tree(work).userCheck("city", false);
        tree(edu).userCheck("degree", true);
        // position is set as must-input on its grid row, and this shows up as the fourth value in
        // "position true true true " after reopening.
        work.setValue("ismustinput", true, row(work, "position"));
        // The degree row must be selected before clicking defvalname, because the returned
        // defvalprop "2" is expected on that row, as "degree true true false 2".
        edu.selectRows("treeentryentity", row(edu, "degree"));
        edu.click("defvalname");
        shown(edu).returnDataAndClose(Map.of("childentity", "demo_bill", "fieldnumber", "degree", "defvalprop", "2"));
        // Adds custom-field row 0 and picks its field by the node id "demo_bill.entryentity.city".
        // It then picks the demo_city record 2001 as the value, so the unticked city row still
        // carries 2001 as its default.
        work.itemClick("cusfieldtoolbar", "cusnewentry");
        work.selectRows("cusfieldentryentity", 0);
        work.click("deffieldname");
        shown(work).returnDataAndClose(Map.of("currNodeId", "demo_bill.entryentity.city"));
        work.click("deffieldvalname");
        shown(work).returnDataAndClose(Map.of("childentity", "demo_bill", "fieldnumber", "city",
                "defvalprop", Store.load("demo_city", 2001L)));
        // The asserted order fits the new row landing directly after the selected salary row,
        // giving salary, remark, ismain. Moving ismain up then gives salary, ismain, remark.
        work.selectRows("treeentryentity", row(work, "salary"));
        work.itemClick("fieldcoftoolbar", "new");
        int custom = work.getModel().getEntryCurrentRowIndex("treeentryentity");
        work.setValue("fieldnumber", "remark", custom);
        work.setValue("fieldname", "备注", custom);
        work.selectRows("treeentryentity", row(work, "ismain"));
        work.itemClick("fieldcoftoolbar", "moveentryup");

        // Saving gives the template a primary key, and open loads it by that key into a second
        // view, so every assertion below reads stored data.
        tpl.doOperation("save");
        FormView again = open(tpl.getModel().getDataEntity().getPkValue());

        assertEquals(List.of("entryentity", "eduentity"), again.getModel().getEntryEntity("entrylist").stream()
                .map(r -> r.getString("entrynumber")).collect(Collectors.toList()));
        // There is one row for each field of both entries, and each entry's list ends with its id
        // row. remark is the custom row, and city stays unticked but keeps default 2001. The edu
        // fields that were never ticked stay all false.
        assertEquals(List.of("company true true true ", "position true true true ", "startdate true true false ",
                "salary true true false ", "ismain true true false ", "remark true true false ", "city false false false 2001",
                "entryentity.id true true false ", "school true true true ", "degree true true false 2",
                "graddate false false false ", "score false false false ", "fulltime false false false ",
                "major false false false ", "tutor false false false ", "eduentity.id false false false "), fieldRows(again));
        // The reopened grid leaves out the unticked city and keeps both the custom remark and the
        // moved ismain.
        assertEquals(List.of("company", "position", "startdate", "salary", "ismain", "remark", "entryentity.id"),
                grid(tab(again, "entryentity")));
        // Each tab keeps a custom-field row: city, set through the custom toolbar, and degree,
        // whose default was set only through the grid.
        assertEquals(List.of("city", "degree"), List.of(
                tab(again, "entryentity").getModel().getEntryEntity("cusfieldentryentity").get(0).getString("deffieldnumber"),
                tab(again, "eduentity").getModel().getEntryEntity("cusfieldentryentity").get(0).getString("deffieldnumber")));
    }

    @Test
    void tickingAnEntryNodeTicksItsFields() {
        FormView tpl = newTemplate("T7-2", "new", "eduentity");
        FormView edu = tab(tpl, "eduentity");
        // Before any ticking the grid holds only school, which is already checked, imported and
        // must-input.
        assertEquals(List.of("school"), grid(edu));

        tree(edu).userCheck("eduentity", true);

        // After the entry node is ticked, school stays first, then comes the entry id row, then
        // the remaining fields.
        assertEquals(List.of("school", "eduentity.id", "degree", "graddate", "score", "fulltime", "major", "tutor"), grid(edu));
        // The " true true " match requires only the checked and import flags, so the must-input
        // flag and the default may be anything.
        assertTrue(fieldRows(tpl).stream().allMatch(r -> r.contains(" true true ")), fieldRows(tpl).toString());
    }

    @Test
    void aFieldThatIdentifiesTheRowToUpdateCannotBeUntickedOrDeleted() {
        FormView tpl = newTemplate("T7-3", "updateandnew", "entryentity");
        // updateandnew makes company the row-identifying field, set on the first entry row.
        tpl.setValue("entryuniqueval", "company", 0);
        FormView work = tab(tpl, "entryentity");
        tree(work).userCheck("entryentity", true);

        // The identifying field cannot be unticked, so userCheck returns false. Deleting its grid
        // row is refused with the message asserted below.
        assertFalse(tree(work).userCheck("company", false));
        work.selectRows("treeentryentity", row(work, "company"));
        work.doOperation("delete");
        assertEquals(List.of("该字段为“需更新记录识别字段”，不可删除。"), work.getMessages());
        // Even unticking the whole entry leaves company in the grid and keeps it checked, imported
        // and must-input.
        tree(work).userCheck("entryentity", false);

        assertEquals(List.of("company"), grid(work));
        assertEquals("company true true true ", fieldRows(tpl).get(0));
    }

    @Test
    void deletingARowUnticksItsField() {
        FormView tpl = newTemplate("T7-4", "new", "entryentity");
        FormView work = tab(tpl, "entryentity");
        tree(work).userCheck("entryentity", true);

        work.selectRows("treeentryentity", row(work, "salary"));
        work.doOperation("delete");

        assertFalse(grid(work).contains("salary"));
        // Deleting the row moves salary from the checkedNode JSON to the uncheckedNode JSON in the
        // page cache. Matching the quoted name keeps longer field numbers that contain salary from
        // giving a false match.
        assertFalse(work.getPageCache().get("checkedNode").contains("\"salary\""));
        assertTrue(work.getPageCache().get("uncheckedNode").contains("\"salary\""));
        // The template row is cleared as well: it is unchecked, not imported, not must-input, and
        // has an empty default.
        assertTrue(fieldRows(tpl).contains("salary false false false "));
    }

    @Test
    void aDisplayNameIsSavedApartAndComesBackWhenTheTemplateIsOpenedAgain() {
        FormView tpl = newTemplate("T7-5", "new", "eduentity");
        FormView edu = tab(tpl, "eduentity");
        tree(edu).userCheck("graddate", true);
        edu.selectRows("treeentryentity", row(edu, "graddate"));
        edu.click("displayname");
        // The dialog answers with a JSON map from field number to a JSON settings string, and the
        // multi-language values inside it are themselves JSON strings of LocaleString.
        String settings = JSON.toJSONString(Map.of("displayname", JSON.toJSONString(new LocaleString("毕业时间")),
                "fieldimportdesc", JSON.toJSONString(new LocaleString("yyyy-MM-dd")), "isshow", true));
        shown(edu).returnDataAndClose(JSON.toJSONString(Map.of("graddate", settings)));

        tpl.doOperation("save");

        Object pk = tpl.getModel().getDataEntity().getPkValue();
        // On save the display name goes to its own hies_mentry_fieldshowname row, linked by
        // reltplId, and its relfieldnumber carries the entity prefix "demo_bill.graddate". No
        // stored template row keeps an entitydescription.
        DynamicObject[] names = Store.query("hies_mentry_fieldshowname", new QFilter("reltplId", "=", pk));
        assertEquals(1, names.length);
        assertEquals("demo_bill.graddate graddate 毕业时间 yyyy-MM-dd true", names[0].getString("relfieldnumber") + " "
                + names[0].getString("number") + " " + names[0].get("name") + " " + names[0].get("fieldimportdesc") + " "
                + names[0].get("isshow"));
        assertTrue(Store.load("hies_multientry_tpl", pk).getDynamicObjectCollection("tpltreeentryentity").stream()
                .allMatch(r -> StringUtils.isEmpty(r.getString("entitydescription"))));
        FormView reopened = tab(open(pk), "eduentity");
        assertEquals("毕业时间", reopened.getModel().getValue("displayname", row(reopened, "graddate")));
    }

    @Test
    void aBooleanDefaultShowsYesAndKeepsItsItemValue() {
        FormView tpl = newTemplate("T7-6", "new", "eduentity");
        FormView edu = tab(tpl, "eduentity");
        tree(edu).userCheck("fulltime", true);
        edu.selectRows("treeentryentity", row(edu, "fulltime"));

        edu.click("defvalname");
        // For the boolean fulltime, defvalprop "1" is shown as 是 in defvalname, while defvalprop
        // and the template row keep the item value 1.
        shown(edu).returnDataAndClose(Map.of("childentity", "demo_bill", "fieldnumber", "fulltime", "defvalprop", "1"));

        assertEquals("是 1", edu.getModel().getValue("defvalname", row(edu, "fulltime")) + " "
                + edu.getModel().getValue("defvalprop", row(edu, "fulltime")));
        assertTrue(fieldRows(tpl).contains("fulltime true true false 1"), fieldRows(tpl).toString());
    }

    @Test
    void aCustomFieldsDefaultIsDroppedWhenTheRowTakesAnotherFieldOrNone() {
        FormView tpl = newTemplate("T7-7", "new", "entryentity");
        FormView work = tab(tpl, "entryentity");
        work.itemClick("cusfieldtoolbar", "cusnewentry");
        work.selectRows("cusfieldentryentity", 0);
        // Picks city for custom row 0 and then demo_city 2001 as its value, and checks that the
        // city template row takes 2001. This runs twice below.
        Runnable cityDefault = () -> {
            work.click("deffieldname");
            shown(work).returnDataAndClose(Map.of("currNodeId", "demo_bill.entryentity.city"));
            work.click("deffieldvalname");
            shown(work).returnDataAndClose(Map.of("childentity", "demo_bill", "fieldnumber", "city",
                    "defvalprop", Store.load("demo_city", 2001L)));
            assertTrue(fieldRows(tpl).contains("city false false false 2001"), fieldRows(tpl).toString());
        };
        cityDefault.run();

        work.click("deffieldname");
        // Switching the custom row to startdate drops city's default, so its row ends with an
        // empty value.
        shown(work).returnDataAndClose(Map.of("currNodeId", "demo_bill.entryentity.startdate"));
        assertTrue(fieldRows(tpl).contains("city false false false "), fieldRows(tpl).toString());
        cityDefault.run();
        // Clearing the field name with setValue, without any dialog, drops the default in the same
        // way.
        work.setValue("deffieldname", "", 0);
        assertTrue(fieldRows(tpl).contains("city false false false "), fieldRows(tpl).toString());
    }

    /** A new template of the sample bill, its entries chosen, as the user fills the header. */
    private static FormView newTemplate(String number, String importType, String entries) {
        Session.start();
        BillShowParameter param = new BillShowParameter();
        param.setFormId("hies_multientry_tpl");
        FormView tpl = Forms.open(param);
        tpl.setValue("number", number);
        // entity names the bill whose entry keys entrytype lists.
        tpl.setValue("tmpltype", "IMPT");
        tpl.setValue("importtype", importType);
        tpl.setValue("entity", "demo_bill");
        tpl.setValue("entrytype", entries);
        return tpl;
    }

    /**
     * Loads a saved template by primary key. Unlike newTemplate, it starts no session and relies
     * on the one the test already started.
     */
    private static FormView open(Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId("hies_multientry_tpl");
        param.setPkId(pk);
        return Forms.open(param);
    }

    private static FormView tab(FormView tpl, String entry) {
        // The page cache value is a JSON object keyed by entry key, and each entry holds its own
        // tabPageId, which Forms.view turns into that tab's view.
        return Forms.view(JSON.parseObject(tpl.getPageCache().get("tabPageId")).getJSONObject(entry).getString("tabPageId"));
    }

    private static FormView shown(FormView view) {
        // Takes the last form this view showed, which is the dialog opened by the latest click.
        return Forms.view(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
    }

    private static TreeView tree(FormView tab) {
        return tab.getControl("treeviewap");
    }

    /** The fields in the tab's grid, in order. */
    private static List<String> grid(FormView tab) {
        // Rows whose isfield is false are left out.
        return tab.getModel().getEntryEntity("treeentryentity").stream().filter(r -> r.getBoolean("isfield"))
                .map(r -> r.getString("fieldnumber")).collect(Collectors.toList());
    }

    private static int row(FormView tab, String field) {
        // Gives the index among all treeentryentity rows, non-field rows included, so it matches
        // the indexes setValue and selectRows take. It gives -1 when the field has no row.
        return tab.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getString("fieldnumber"))
                .collect(Collectors.toList()).indexOf(field);
    }

    /** The template's field rows: field, checked, import, must-input, default. */
    private static List<String> fieldRows(FormView tpl) {
        // The values are joined by single spaces, so an empty default leaves a trailing space, as
        // in "salary true true false ".
        return tpl.getModel().getEntryEntity("tpltreeentryentity").stream().filter(r -> r.getBoolean("isfield"))
                .map(r -> r.getString("fieldnumber") + " " + r.get("ischecked") + " " + r.get("isimport") + " "
                        + r.get("ismustinput") + " " + r.getString("defvalprop"))
                .collect(Collectors.toList());
    }
}
