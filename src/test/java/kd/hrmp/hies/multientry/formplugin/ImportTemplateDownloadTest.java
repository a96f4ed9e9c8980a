/*
 * Opens the hies_multientryimport dialog over a bill for one entry, clicks btndowntpl and reads
 * the downloaded workbook with Apache POI. The entry's sheet carries the bill and entry captions
 * in its first two rows, the field keys in row index 3 and their labels in row index 4, with the
 * entry id written as entryentity_id. A hidden sheet named after the entry plus DDM holds the
 * position options in its third column. The second test shows that an entry key the bill lacks
 * yields no download and exactly one message.
 */
package kd.hrmp.hies.multientry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.hrmp.hies.multientry.Dialogs;
import standin.FormView;

class ImportTemplateDownloadTest {

    @Test
    void downloadsTheCurrentLayoutOfOneEntry() throws Exception {
        FormView dialog = Dialogs.openDialog(Dialogs.openBill(), "hies_multientryimport", "entryentity", "demo_bill_work");

        dialog.click("btndowntpl");

        try (Workbook wb = WorkbookFactory.create(Dialogs.lastDownload(dialog))) {
            Sheet sheet = wb.getSheet("工作经历");
            assertEquals("员工履历单 # demo_bill", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("工作经历 # entryentity", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(List.of("entryentity_id", "company", "position", "startdate", "salary", "ismain", "city"),
                    texts(sheet.getRow(3)));
            assertEquals(List.of("内码", "*公司", "职位类别", "入职日期", "月薪", "主要经历", "城市"), texts(sheet.getRow(4)));
            Sheet ddm = wb.getSheet("工作经历DDM");
            assertTrue(wb.isSheetHidden(wb.getSheetIndex(ddm)));
            List<String> positions = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                positions.add(ddm.getRow(i).getCell(2).getStringCellValue());
            }
            assertEquals(List.of("管理", "技术", "销售"), positions);
        }
    }

    @Test
    void anEntryTheBillLacksShowsTheServiceFailure() {
        FormView dialog = Dialogs.openDialog(Dialogs.openBill(), "hies_multientryimport", "noentry", "demo_bill_none");

        dialog.click("btndowntpl");

        assertTrue(dialog.getDownloads().isEmpty());
        assertEquals(1, dialog.getMessages().size());
    }

    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        // POI's row iterator visits only the cells that exist, and getStringCellValue throws on a
        // numeric cell, so every header cell is expected to be text.
        for (Cell cell : row) {
            texts.add(cell.getStringCellValue());
        }
        return texts;
    }
}
