// Stand-in for the platform class kd.hr.impt.common.dto.ImportBillData, written from this project's calls.
package kd.hr.impt.common.dto;

import java.io.Serializable;

/** A bill's worth of parsed import data travelling through the import queues. */
public class ImportBillData implements Serializable {
    private static final long serialVersionUID = 1L;
}
