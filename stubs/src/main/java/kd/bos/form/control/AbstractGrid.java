// Stand-in for the platform class kd.bos.form.control.AbstractGrid, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.report.CellStyle;

/** A grid control. Cell styles and hidden operation links only change the client's drawing; they are recorded. */
public class AbstractGrid extends Control {

    private final List<CellStyle> cellStyles = new ArrayList<>();

    public void hideOperateItems(String operationColumnKey, int rowIndex, List<String> operateKeys) {
        // drawing only
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        if (cellStyles != null) {
            this.cellStyles.addAll(cellStyles);
        }
    }

    /** The cell styles sent to the client so far. */
    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
