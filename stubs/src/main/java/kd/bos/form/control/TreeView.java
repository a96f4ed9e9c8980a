// Stand-in for the platform class kd.bos.form.control.TreeView, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;

/**
 * A tree of nodes that the user can click and check. It keeps the nodes sent to the client (as the
 * client got them: copies, which later changes to the server's node objects do not reach), the
 * checked node ids (its tree state) and the focused node.
 */
public class TreeView extends Control {

    private final List<TreeNodeCheckListener> treeNodeCheckListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private String focusNodeId;

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        treeNodeCheckListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.getCheckedNodeIds().clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(sent(node));
    }

    private static TreeNode sent(TreeNode node) {
        return node == null ? null : JSON.parseObject(JSON.toJSONString(node), TreeNode.class);
    }

    /** The top-level nodes shown. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The shown node with this id, searched through the children too, or null. */
    public TreeNode getNode(String nodeId) {
        return find(nodes, nodeId);
    }

    private static TreeNode find(List<TreeNode> list, String nodeId) {
        if (list == null) {
            return null;
        }
        for (TreeNode node : list) {
            if (node.getId() != null && node.getId().equals(nodeId)) {
                return node;
            }
            TreeNode found = find(node.getChildren(), nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Replaces the shown node of the same id (text, disabled state, ...). */
    public void updateNode(TreeNode node) {
        replace(nodes, sent(node));
    }

    private static boolean replace(List<TreeNode> list, TreeNode node) {
        if (list == null || node == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            TreeNode old = list.get(i);
            if (old.getId() != null && old.getId().equals(node.getId())) {
                if (old != node) {
                    if (node.getChildren() == null && old.getChildren() != null) {
                        node.setChildren(old.getChildren());
                    }
                    list.set(i, node);
                }
                return true;
            }
            if (replace(old.getChildren(), node)) {
                return true;
            }
        }
        return false;
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
    }

    public void checkNode(TreeNode node) {
        if (node != null && !treeState.getCheckedNodeIds().contains(node.getId())) {
            treeState.getCheckedNodeIds().add(node.getId());
        }
    }

    public void checkNodes(List<TreeNode> nodes) {
        if (nodes != null) {
            nodes.forEach(this::checkNode);
        }
    }

    public void uncheckNode(String nodeId) {
        treeState.getCheckedNodeIds().remove(nodeId);
    }

    /**
     * The user ticks or unticks a shown node in the client: a disabled node does not react, and
     * false is returned; else as treeNodeCheck.
     */
    public boolean userCheck(String nodeId, boolean checked) {
        TreeNode node = getNode(nodeId);
        if (node != null && node.isDisabled()) {
            return false;
        }
        treeNodeCheck(node == null ? null : node.getParentid(), nodeId, checked);
        return true;
    }

    /** Checks or unchecks a node as the user would, firing the check listeners. */
    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        if (checked) {
            if (!treeState.getCheckedNodeIds().contains(nodeId)) {
                treeState.getCheckedNodeIds().add(nodeId);
            }
        } else {
            treeState.getCheckedNodeIds().remove(nodeId);
        }
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, nodeId, checked);
        for (TreeNodeCheckListener listener : new ArrayList<>(treeNodeCheckListeners)) {
            listener.treeNodeCheck(event);
        }
    }
}
