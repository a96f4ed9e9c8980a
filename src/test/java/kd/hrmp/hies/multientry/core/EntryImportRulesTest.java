/*
 * Each test opens the sample bill, feeds rows through the Imports helpers, then reads the dialog's
 * counts and failed-rows report or the bill's entry rows. Rows are arrays of id, company,
 * position, start date, salary, main-experience flag and city. A blank id makes a new row, and an
 * existing id updates that row. The last test names CompanyIsUnique in the dialog's importPlugin
 * parameter before the upload, so rows are matched by company.
 */
package kd.hrmp.hies.multientry.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.hies.multientry.Dialogs;
import kd.hrmp.hies.multientry.Imports;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import standin.FormView;

/** The validators that fail a row, and how an imported row finds the row it updates. */
class EntryImportRulesTest {

    @Test
    void eachValidatorFailsItsRowWithItsMessage() throws Exception {
        FormView bill = Dialogs.openBill();

        // Rows two to six each trip one check: a blank required company, a salary "1万" that is no
        // number, a position "经理" outside the options, a city GZ that is not found, and an exact
        // repeat of row one.
        FormView dialog = Imports.run(bill, List.of(
                new String[] {null, "甲公司", "管理", "2020-01-01", "10000", "是", "SZ##深圳"},
                new String[] {null, null, "技术", "2021-01-01", "100", "否", "SZ##深圳"},
                new String[] {null, "乙公司", "技术", "2021-01-01", "1万", "否", "SZ##深圳"},
                new String[] {null, "丙公司", "经理", "2021-01-01", "100", "否", "SZ##深圳"},
                new String[] {null, "丁公司", "技术", "2021-01-01", "100", "否", "GZ##广州"},
                new String[] {null, "甲公司", "管理", "2020-01-01", "10000", "是", "SZ##深圳"}));

        // Six rows less five failures leaves one success.
        assertEquals("1", Imports.text(dialog, "lblsuccesscount2"));
        // Failures are keyed by company, so the blank-company row sits under the empty key. Column
        // letters run one past the array index: company at index 1 is column C, salary at index 4
        // is column F.
        Map<String, String> failures = Imports.failures(Imports.report(dialog));
        assertEquals(Map.of(
                "", "C列[*公司]：必填项不能为空。",
                "乙公司", "F列[月薪]：“1万”格式不正确。",
                "丙公司", "D列[职位类别]：“经理”不是有效的选项。",
                "丁公司", "H列[城市]：“GZ##广州”不存在。",
                "甲公司", "与第6行的数据重复。"), failures);
    }

    @Test
    void theIdColumnUpdatesItsRowAndABlankIdAddsOne() throws Exception {
        FormView bill = Dialogs.openBill();

        // Id 1102 is an existing row, so the first line updates it in place; the second line has
        // no id and is appended.
        Imports.run(bill, List.of(
                new String[] {"1102", "远山贸易", "销售", "2015-03-15", "9900.25", "否", "BJ##北京"},
                new String[] {null, "远山贸易", "销售", "2015-03-15", "9800", "否", "BJ##北京"}));

        DynamicObjectCollection rows = bill.getModel().getEntryEntity(Imports.ENTRY);
        // The bill's three rows plus the one appended.
        assertEquals(4, rows.size());
        assertEquals(1102L, rows.get(1).getLong("id"));
        // compareTo ignores scale, where BigDecimal.equals would also compare it.
        assertEquals(0, new BigDecimal("9900.25").compareTo((BigDecimal) rows.get(1).get("salary")));
        assertEquals("远山贸易", rows.get(3).getString("company"));
    }

    @Test
    void aUniqueFieldSetByACallerPluginUpdatesTheRowsItMatches() throws Exception {
        FormView bill = Dialogs.openBill();
        FormView dialog = Imports.dialog(bill);
        // The plugin is given by class name as a custom parameter of the dialog, set before the
        // file is uploaded.
        dialog.getFormShowParameter().setCustomParam("importPlugin", CompanyIsUnique.class.getName());
        // 星河科技 matches the existing row 1101 by company and updates it; 新公司 matches none and is
        // appended as the fourth row.
        dialog.upload("fileupload", Imports.file(bill, List.of(
                new String[] {null, "星河科技", "管理", "2018-07-01", "20000", "是", "SZ##深圳"},
                new String[] {null, "新公司", "技术", "2023-01-01", "9000", "否", "SH##上海"})));

        Imports.start(dialog);

        DynamicObjectCollection rows = bill.getModel().getEntryEntity(Imports.ENTRY);
        assertEquals(4, rows.size());
        assertEquals(1101L, rows.get(0).getLong("id"));
        // The option label 管理 is stored as its value 1.
        assertEquals("1", rows.get(0).getString("position"));
        assertEquals(0, new BigDecimal("20000").compareTo((BigDecimal) rows.get(0).get("salary")));
        assertEquals("新公司", rows.get(3).getString("company"));
    }

    /** A caller's plugin: the entry's rows are matched by company. */
    public static class CompanyIsUnique implements HREntryImportPlugin {
        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            // Maps the entry key to the field names that identify a row; only this one entry gets
            // such a list.
            args.setUniqueFields(Collections.singletonMap(Imports.ENTRY, List.of("company")));
        }
    }
}
