// Stand-in for the platform class kd.hr.hies.common.util.TemplateFormCommonUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.List;

public class TemplateFormCommonUtil {

    private TemplateFormCommonUtil() {
    }

    /** Whether any of the entities has HR person fields, so the HR person plug-ins are needed. */
    public static boolean needLoadHRPersonplugin(List<String> entityIds) {
        throw new UnsupportedOperationException("TemplateFormCommonUtil.needLoadHRPersonplugin");
    }
}
