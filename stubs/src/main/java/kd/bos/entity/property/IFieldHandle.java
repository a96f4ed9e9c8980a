// Stand-in for the platform class kd.bos.entity.property.IFieldHandle, written from this project's calls.
package kd.bos.entity.property;

/** A property that is a field of a form: it can be imported and exported, and may be a system field. */
public interface IFieldHandle {

    boolean isImportable();

    boolean isExportable();

    boolean isSysField();
}
