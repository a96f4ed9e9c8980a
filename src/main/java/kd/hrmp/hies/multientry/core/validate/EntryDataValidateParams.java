/*
 * Adds the import starter to the inherited validation parameters, so that validators can reach the
 * import context, including the form id, view model and app id, through getImportStarter().
 */
package kd.hrmp.hies.multientry.core.validate;

import kd.hrmp.hies.multientry.common.dto.EntryBaseDataValidateParams;
import kd.hrmp.hies.multientry.core.init.EntryImportStarter;

public class EntryDataValidateParams extends EntryBaseDataValidateParams {

    private EntryImportStarter importStarter;

    public EntryImportStarter getImportStarter() {
        return importStarter;
    }

    public void setImportStarter(EntryImportStarter importStarter) {
        this.importStarter = importStarter;
    }
}
