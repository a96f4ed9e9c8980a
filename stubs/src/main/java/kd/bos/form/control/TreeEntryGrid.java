// Stand-in for the platform class kd.bos.form.control.TreeEntryGrid, written from this project's calls.
package kd.bos.form.control;

/** The grid of a tree entry, whose rows can be collapsed and expanded. */
public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        throw new UnsupportedOperationException("TreeEntryGrid.setCollapse");
    }

    public void queryTreeNodeChildren() {
        throw new UnsupportedOperationException("TreeEntryGrid.queryTreeNodeChildren");
    }

    public void focus(int parentRowIndex, int rowIndex) {
        throw new UnsupportedOperationException("TreeEntryGrid.focus");
    }
}
