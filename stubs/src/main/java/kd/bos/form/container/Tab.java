// Stand-in for the platform class kd.bos.form.container.Tab, written from this project's calls.
package kd.bos.form.container;

/** A tab control whose pages are its items. */
public class Tab extends Container {

    public void activeTab(String tabPageKey) {
        throw new UnsupportedOperationException("Tab.activeTab");
    }

    public void deleteControls(String... keys) {
        throw new UnsupportedOperationException("Tab.deleteControls");
    }
}
