// The caller's export plug-in (not the project's): named in the dialog's custom param exportPlugin.
package example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.multientry.common.plugin.expt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.HREntryExportPlugin;

/** Renames the company column and lists only templates numbered MT-*; prints each event it receives. */
public class CallerExportPlugin implements HREntryExportPlugin {

    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        CallerImportPlugin.seen("afterLoadUserPlugin", args);
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
        CallerImportPlugin.seen("beforeCreateHeaderColumn", args);
        CallerImportPlugin.renameCompany(args.getFieldCaptions());
    }

    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        CallerImportPlugin.seen("beforeShowTemplateSelectList", args);
        List<QFilter> filters = args.getqFilterList() == null ? new ArrayList<>() : args.getqFilterList();
        filters.add(new QFilter("number", "like", "MT-%"));
        args.setqFilterList(filters);
    }
}
