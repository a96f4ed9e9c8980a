/*
 * Wraps an import context for the after-init-context step, holding it both in the base args and in
 * its own field. setImportContext replaces only the field, not the context kept by the base class.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.hrmp.hies.multientry.core.init.EntryImportContext;

public class AfterInitContextDto extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 2127638428450499507L;

    private EntryImportContext importContext;


    public AfterInitContextDto(EntryImportContext context){
        super(context,null);
        this.importContext = context;
    }

    public EntryImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(EntryImportContext importContext) {
        this.importContext = importContext;
    }
}
