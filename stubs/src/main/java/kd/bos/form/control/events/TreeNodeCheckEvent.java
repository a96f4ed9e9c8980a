// Stand-in for the platform class kd.bos.form.control.events.TreeNodeCheckEvent, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tree node checked or unchecked by the user. */
public class TreeNodeCheckEvent extends EventObject {

    private final Object nodeId;
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
