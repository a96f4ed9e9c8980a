// Stand-in for the platform class kd.hr.hies.common.util.PermissionUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionUtil {

    /** The data-rule script meaning "no restriction". */
    private static final String NO_RESTRICTION = "1=1";

    private PermissionUtil() {
    }

    /** The app whose permissions apply to the entity (the given app, or the entity's own app). */
    public static String getPermAppIdPkid(String appId, String entityId, boolean checkApp) {
        throw new UnsupportedOperationException("PermissionUtil.getPermAppIdPkid");
    }

    /** The organisations the current user may use for the entity. */
    public static HasPermOrgResult getEntityHasPermOrg(String entityId, String appId) {
        throw new UnsupportedOperationException("PermissionUtil.getEntityHasPermOrg");
    }

    /** Permission and base data control filters of a base data field's list in a template download. */
    public static QFilter[] getF7QfilterForTplDownload(String entityId, String baseEntityId, IDataEntityProperty prop,
            String permAppId, HasPermOrgResult hasPermOrg, Map<String, List<QFilter>> qfilterCache, String logKey,
            StringBuilder performance) {
        throw new UnsupportedOperationException("PermissionUtil.getF7QfilterForTplDownload");
    }

    /** The base data control filter of the base data entity for one organisation. */
    public static QFilter getBaseDataQFilter(String baseEntityId, long orgId) {
        throw new UnsupportedOperationException("PermissionUtil.getBaseDataQFilter");
    }

    /** The base data control filter of the base data entity for several organisations. */
    public static QFilter getBaseDataQFilter(String baseEntityId, List<Long> orgIds, boolean includeShared) {
        throw new UnsupportedOperationException("PermissionUtil.getBaseDataQFilter");
    }

    /**
     * The data-rule filter of the use-org field for the permission item, or null when the rules
     * place no restriction. The stand-in's permission service grants everything.
     */
    public static QFilter getDataRuleForBdProp(String entityId, String appId, String fieldKey, String permItemId) {
        return null;
    }

    /** The data-rule script of the permission item; "1=1" means no restriction (granted to all here). */
    public static BOSExpression getDataRuleScript(String permItemId, String formId, String bizAppId) {
        return new BOSExpression(NO_RESTRICTION);
    }

    /** Default filters for the import of a base data field's values. */
    public static List<QFilter> getDefaultQFilterForImpt(String entityId, IDataEntityProperty prop,
            String baseEntityId, boolean checkPerm) {
        throw new UnsupportedOperationException("PermissionUtil.getDefaultQFilterForImpt");
    }
}
