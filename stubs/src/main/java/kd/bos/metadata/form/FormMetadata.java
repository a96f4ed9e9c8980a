// Stand-in for the platform class kd.bos.metadata.form.FormMetadata, written from this project's calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

/** The layout metadata of a form: all its controls, each naming its parent and its index there. */
public class FormMetadata extends AbstractMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
