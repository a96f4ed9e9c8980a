// Stand-in for the platform class kd.hr.impt.common.dto.ImportLog, written from this project's calls.
package kd.hr.impt.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/** Row errors of one import: sheet name -> first Excel row (1-based) of the rows -> their messages. */
public class ImportLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors =
            new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    /** Appends the message to the rows startRow..endRow of the sheet, keyed by startRow. */
    public void writeRowLog(String sheetName, int startRow, int endRow, String msg) {
        rowErrors.computeIfAbsent(sheetName, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(startRow, k -> new ImportRowErrorLog())
                .addMsg(msg);
    }
}
