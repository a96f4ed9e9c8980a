// Stand-in for the platform class kd.bos.metadata.entity.commonfield.FieldFeatures, written from this project's calls.
package kd.bos.metadata.entity.commonfield;

/** The feature switches of a field: whether it takes part in import and export. */
public class FieldFeatures {

    private boolean importable = true;
    private boolean exportable = true;

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }
}
