// Stand-in for the platform class kd.hr.impt.common.dto.ImportRowErrorLog, written from this project's calls.
package kd.hr.impt.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The error messages logged for one row (range) of a sheet. */
public class ImportRowErrorLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> msgs = new ArrayList<>();

    public synchronized void addMsg(String msg) {
        msgs.add(msg);
    }

    /** All messages of the row, in the order they were logged, one per line. */
    public synchronized String getMsg() {
        return String.join("\n", msgs);
    }
}
