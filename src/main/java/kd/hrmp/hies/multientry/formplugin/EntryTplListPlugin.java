/*
 * List of the multi-entry templates: hands the list the provider that fills in the apply scope,
 * the import type and the entry names of each template row.
 */
package kd.hrmp.hies.multientry.formplugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 多分录模板列表插件
 */
public final class EntryTplListPlugin extends HRDataBaseList {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new TemplateListDataProvider());
    }
}
