// Stand-in for the platform class kd.bos.metadata.form.container.ContainerAp, written from this project's calls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/** The design metadata of a container control: its child controls in order. */
public class ContainerAp<T> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The metadata map of this container, its children's maps under "items". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }
}
