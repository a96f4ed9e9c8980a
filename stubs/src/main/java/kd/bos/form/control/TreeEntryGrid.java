// Stand-in for the platform class kd.bos.form.control.TreeEntryGrid, written from this project's calls.
package kd.bos.form.control;

/** The grid of a tree entry, whose rows can be collapsed and expanded (drawing only). */
public class TreeEntryGrid extends EntryGrid {

    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void queryTreeNodeChildren() {
        // the stand-in grid always holds every row
    }

    public void focus(int parentRowIndex, int rowIndex) {
        selectRows(rowIndex);
    }
}
