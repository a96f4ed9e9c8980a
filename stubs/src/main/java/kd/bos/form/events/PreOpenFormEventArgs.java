// Stand-in for the platform class kd.bos.form.events.PreOpenFormEventArgs, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.FormShowParameter;

/** A form about to open with the source show parameter. */
public class PreOpenFormEventArgs extends EventObject {

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }
}
