// Stand-in for the platform class kd.bos.form.control.events.TreeNodeCheckListener, written from this project's calls.
package kd.bos.form.control.events;

/** Receives the checks of tree nodes. */
public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent event);
}
