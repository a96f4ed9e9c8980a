// Stand-in for the platform class kd.bos.metadata.form.control.FieldAp, written from this project's calls.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

/** The design metadata of a field editor. */
public class FieldAp extends ControlAp<FieldEdit> {

    private boolean fireUpdEvt;

    /** Whether a value change on the field is sent to the server at once. */
    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fireUpdEvt", fireUpdEvt);
        return map;
    }
}
