// Stand-in for the platform class kd.bos.form.container.Tab, written from this project's calls.
package kd.bos.form.container;

import java.util.Arrays;
import java.util.List;
import standin.FormView;

/** A tab control whose pages are its items. */
public class Tab extends Container {

    private String activeTabKey;

    public void activeTab(String tabPageKey) {
        activeTabKey = tabPageKey;
    }

    /** The key of the page last activated. */
    public String getActiveTabKey() {
        return activeTabKey;
    }

    public void deleteControls(String... keys) {
        List<String> list = Arrays.asList(keys);
        getItems().removeIf(item -> list.contains(item.getKey()));
        for (String key : keys) {
            ((FormView) getView()).removeControl(key);
        }
    }
}
