// Stand-in for the platform class kd.bos.form.plugin.IExportEntryPlugin, written from this project's calls.
package kd.bos.form.plugin;

/** A plugin taking part in an entry export. */
public interface IExportEntryPlugin {
}
