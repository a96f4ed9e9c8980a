// Stand-in for the platform class kd.bos.form.control.TreeView, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;

/** A tree of nodes that the user can click and check. */
public class TreeView extends Control {

    private final List<TreeNodeCheckListener> treeNodeCheckListeners = new ArrayList<>();

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        treeNodeCheckListeners.add(listener);
    }

    public TreeState getTreeState() {
        throw new UnsupportedOperationException("TreeView.getTreeState");
    }

    public void deleteAllNodes() {
        throw new UnsupportedOperationException("TreeView.deleteAllNodes");
    }

    public void addNode(TreeNode node) {
        throw new UnsupportedOperationException("TreeView.addNode");
    }

    public void updateNode(TreeNode node) {
        throw new UnsupportedOperationException("TreeView.updateNode");
    }

    public void focusNode(TreeNode node) {
        throw new UnsupportedOperationException("TreeView.focusNode");
    }

    public void treeNodeClick(String parentId, String nodeId) {
        throw new UnsupportedOperationException("TreeView.treeNodeClick");
    }

    public void checkNode(TreeNode node) {
        throw new UnsupportedOperationException("TreeView.checkNode");
    }

    public void checkNodes(List<TreeNode> nodes) {
        throw new UnsupportedOperationException("TreeView.checkNodes");
    }

    public void uncheckNode(String nodeId) {
        throw new UnsupportedOperationException("TreeView.uncheckNode");
    }

    /** Checks or unchecks a node as the user would, firing the check listeners. */
    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        throw new UnsupportedOperationException("TreeView.treeNodeCheck");
    }
}
