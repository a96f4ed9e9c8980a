// Stand-in for the platform class kd.bos.form.events.LoadCustomControlMetasArgs, written from this project's calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.form.FormShowParameter;

/** Lets plugins add control metadata (maps) to a form being shown with the source show parameter. */
public class LoadCustomControlMetasArgs extends EventObject {

    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(FormShowParameter source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
