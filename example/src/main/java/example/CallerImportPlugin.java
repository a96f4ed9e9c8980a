// The caller's import plug-in (not the project's): named in the dialog's custom param importPlugin.
package example;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.KeyValue;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterUploadFileEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeShowFieldConditionPageEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

/**
 * Renames the company column, turns Y/N cells of an uploaded file into 是/否, fails rows whose
 * monthly salary is above 50000, lists only templates numbered MT-* and names its own page
 * demo_personpick for choosing persons. Prints each event it receives with its view and model.
 */
public class CallerImportPlugin implements HREntryImportPlugin {

    /**
     * Compared with compareTo(...) > 0, so a salary of exactly 50000 passes and 50000.01 fails;
     * its toString also forms the failure message, giving "月薪不能超过50000".
     */
    static final BigDecimal MAX_SALARY = new BigDecimal("50000");

    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        seen("afterLoadUserPlugin", args);
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        seen("beforeCreateHeaderColumn", args);
        // The import event hands its header formats to renameCompany, while CallerExportPlugin
        // hands the export's field captions to the same method, so both dialogs show one caption.
        renameCompany(args.getHeaderWriterFormats());
    }

    @Override
    public void afterUploadFile(AfterUploadFileEventArgs args) {
        seen("afterUploadFile", args);
        // Both resources close when the block ends, whether it ends normally or by an exception;
        // WorkbookFactory picks the workbook format from the stream's content.
        try (InputStream in = args.getSourceFileInputStream(); Workbook wb = WorkbookFactory.create(in)) {
            for (Row row : wb.getSheetAt(0)) {
                for (Cell cell : row) {
                    // Sheet rows 0 to 4 are left alone, and String.matches needs the whole text to
                    // match, so only a cell holding exactly "Y" or "N" changes; "y", "YES" or " Y"
                    // stay as they are.
                    if (row.getRowNum() >= 5 && cell.getCellType() == CellType.STRING && cell.getStringCellValue().matches("[YN]")) {
                        String yes = "Y".equals(cell.getStringCellValue()) ? "是" : "否";
                        cell.setBlank();
                        cell.setCellValue(yes);
                    }
                }
            }
            // The inner try closes the stream before uploadFile runs, so the whole rewritten
            // workbook has been written out when the upload is made.
            try (OutputStream out = args.getOutputStream()) {
                wb.write(out);
            }
            args.uploadFile();
        } catch (Exception e) {
            // Any failure here, such as an unreadable file or a write error, is rethrown unchecked
            // because the overridden method declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        seen("beforeInitValidator", args);
        // SalaryLimit is registered under the CUSTOM_VALIDATOR key, so its validate runs on each
        // batch of parsed rows.
        args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new SalaryLimit());
    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        seen("afterQueryRefBd", args);
    }

    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        seen("beforeShowTemplateSelectList", args);
        // A null list is replaced by a new one; otherwise the filter is added to the existing list
        // in place. Setting it back in both cases makes sure a newly made list reaches the args.
        List<QFilter> filters = args.getqFilterList() == null ? new ArrayList<>() : args.getqFilterList();
        // The like pattern keeps numbers that start with "MT-", so MT-001 is listed and XMT-1 or
        // MT001 is not.
        filters.add(new QFilter("number", "like", "MT-%"));
        args.setqFilterList(filters);
    }

    @Override
    public void beforeShowFieldConditionPage(BeforeShowFieldConditionPageEventArgs args) {
        seen("beforeShowFieldConditionPage", args);
        // The persons' condition page becomes demo_personpick in place of the page the event would
        // otherwise open.
        args.setFormId("demo_personpick");
    }

    /** The company column's caption becomes 公司名称, keeping a leading "*" of a required field. */
    static void renameCompany(Map<String, List<KeyValue>> columns) {
        // Every list in the map is searched, and each KeyValue keyed "company" has every "公司" in
        // its caption replaced, so "*公司" becomes "*公司名称" and the required mark stays.
        columns.values().forEach(list -> list.stream().filter(column -> "company".equals(column.getKey()))
                .forEach(column -> column.setValue(String.valueOf(column.getValue()).replace("公司", "公司名称"))));
    }

    static void seen(String event, EntryAbstractEventArgs args) {
        // A null entry key prints nothing after the entity id, and a missing view or model prints
        // "-", so events raised without a page can still be printed.
        System.out.println("caller plug-in " + event + ": " + args.getEntityId() + (args.getEntryKey() == null ? "" : "." + args.getEntryKey())
                + " (" + args.getTplType() + "), view " + (args.getFormView() == null ? "-" : args.getFormView().getEntityId() + " " + args.getFormView().getPageId())
                + ", model " + (args.getDataModel() == null ? "-" : args.getDataModel().getDataEntityType().getName()));
    }

    /** Fails each row whose monthly salary is above 50000. */
    public static class SalaryLimit extends AbstractEntryValidateHandler {

        @Override
        public ValidatorOrderEnum setValidatorRole() {
            // DEFAULT is the order role this validator reports to the framework.
            return ValidatorOrderEnum.DEFAULT;
        }

        @Override
        public void validate(List<EntryImptBillData> billDataList, ImportLog importLog) {
            for (EntryImptBillData bill : billDataList) {
                // Each bill's data holds its entry's fields under the entry key, and salary is
                // read from there.
                Object salary = bill.getData().getJSONObject(bill.getEntryKey()).get("salary");
                // Rows without a salary are skipped. Going through toString lets a number or
                // numeric text parse alike, while non-numeric text makes the BigDecimal
                // constructor throw NumberFormatException.
                if (salary != null && new BigDecimal(salary.toString()).compareTo(MAX_SALARY) > 0) {
                    // The failure covers the bill's rows from startIndex to endIndex in its sheet,
                    // so a bill spread over several sheet rows fails as a whole.
                    importLog.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), "月薪不能超过" + MAX_SALARY);
                }
            }
        }
    }
}
