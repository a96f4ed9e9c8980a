// Stand-in for the platform class kd.bos.form.control.AbstractGrid, written from this project's calls.
package kd.bos.form.control;

import java.util.List;
import kd.bos.entity.report.CellStyle;

/** A grid control. */
public class AbstractGrid extends Control {

    public void hideOperateItems(String operationColumnKey, int rowIndex, List<String> operateKeys) {
        throw new UnsupportedOperationException("AbstractGrid.hideOperateItems");
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        throw new UnsupportedOperationException("AbstractGrid.setCellStyle");
    }
}
