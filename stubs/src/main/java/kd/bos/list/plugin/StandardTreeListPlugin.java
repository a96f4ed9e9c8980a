// Stand-in for the platform class kd.bos.list.plugin.StandardTreeListPlugin, written from this project's calls.
package kd.bos.list.plugin;

/** Base of plugins of a list with a tree on its left. */
public class StandardTreeListPlugin extends AbstractListPlugin {
}
