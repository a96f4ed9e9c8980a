/*
 * Reads a local workbook sheet by sheet with EasyExcel, sending rows through one
 * EntryImptExcelReadListener shared by all sheets, so its state carries from one sheet to the
 * next. The sheets read, and their order, come from the context's effective sheet names.
 * Merged-cell data is requested and empty rows are skipped.
 */
package kd.hrmp.hies.multientry.core.parse;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.enums.CellExtraTypeEnum;

import java.io.File;
import java.util.List;

import kd.hr.impt.core.parse.CusNumberDataFormatterUtils;
import kd.hr.impt.core.parse.ExcelCusConverter;
import kd.hrmp.hies.multientry.common.dto.EntryEndDataPackage;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;

/**
 * Excel文件读取类
 */
public class EntryImptExcelReader {

    protected EntryImportStarter entryImportStarter;
    private EntryParser parser;

    public EntryImptExcelReader(EntryImportStarter entryImportStarter, EntryParser parser) {
        this.entryImportStarter = entryImportStarter;
        this.parser = parser;
    }

    public void read(final File file) {
        EntryImptExcelReadListener listener = new EntryImptExcelReadListener(entryImportStarter, parser);
        ExcelReader excelReader = EasyExcel.read(file).extraRead(CellExtraTypeEnum.MERGE).registerConverter(new ExcelCusConverter())
                .registerReadListener(listener).ignoreEmptyRow(true).build();
        try {
        List<String> effectSheetNames = entryImportStarter.getImportContext().getEffectSheetNames();
        //1. 遍历Excel，逐行读取内容映射到listener.invoke()
        effectSheetNames.forEach(sheetName -> {
            // The sheet's position in the list tells the listener whether its entity row is the
            // head row or row 1.
            listener.setSheetIndex(effectSheetNames.indexOf(sheetName));
            excelReader.read(EasyExcel.readSheet(sheetName).build());
            int count = 100;
            // An end package follows each sheet's bills in the queue, and the thread-local
            // formatter cache is cleared before the next sheet is read.
            parser.putToOutQueue(new EntryEndDataPackage(), count);
            CusNumberDataFormatterUtils.removeThreadLocalCache();
        });
        } finally {
            excelReader.finish();
        }
    }
}
