// Stand-in for the platform class kd.bos.form.field.FieldEdit, written from this project's calls.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** The editor of a field: knows its property and, inside an entry grid, the entry key. */
public class FieldEdit extends Control {

    private IDataEntityProperty property;
    private String entryKey;

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
