// Stand-in for the platform class kd.hr.hies.common.util.PermissionUtil, written from this project's calls.
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Meta;

public class PermissionUtil {

    /** The data-rule script meaning "no restriction". */
    private static final String NO_RESTRICTION = "1=1";

    private PermissionUtil() {
    }

    /** The app whose permissions apply to the entity: the given app, or the entity's own app. */
    public static String getPermAppIdPkid(String appId, String entityId, boolean checkApp) {
        if (appId != null && !appId.isEmpty()) {
            return appId;
        }
        JSONObject json = Meta.json(entityId);
        return json == null ? null : json.getString("appId");
    }

    /**
     * The organisations the current user may use for the entity. The stand-in's permission
     * service grants everything, so the result stands for all organisations.
     */
    public static HasPermOrgResult getEntityHasPermOrg(String entityId, String appId) {
        return new HasPermOrgResult();
    }

    /**
     * Filters of a base data field's list in a template download. Permissions and base data
     * control grant everything here, so only the list's own rule applies: base data that has an
     * "enable" field lists its enabled records.
     */
    public static QFilter[] getF7QfilterForTplDownload(String entityId, String baseEntityId, IDataEntityProperty prop,
            String permAppId, HasPermOrgResult hasPermOrg, Map<String, List<QFilter>> qfilterCache, String logKey,
            StringBuilder performance) {
        List<QFilter> filters = qfilterCache == null ? null : qfilterCache.get(baseEntityId);
        if (filters == null) {
            filters = new ArrayList<>(1);
            if (Meta.exists(baseEntityId) && Meta.entityType(baseEntityId).getProperties().containsKey("enable")) {
                filters.add(new QFilter("enable", "=", "1"));
            }
            if (qfilterCache != null) {
                qfilterCache.put(baseEntityId, filters);
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    /** The base data control filter for one organisation: base data is shared by all organisations here. */
    public static QFilter getBaseDataQFilter(String baseEntityId, long orgId) {
        return allRecords();
    }

    /** The base data control filter for several organisations: base data is shared by all organisations here. */
    public static QFilter getBaseDataQFilter(String baseEntityId, List<Long> orgIds, boolean includeShared) {
        return allRecords();
    }

    private static QFilter allRecords() {
        return new QFilter("id", "!=", 0L);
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

    /** Default filters for the import of a base data field's values: none, every record may be matched. */
    public static List<QFilter> getDefaultQFilterForImpt(String entityId, IDataEntityProperty prop,
            String baseEntityId, boolean checkPerm) {
        return new ArrayList<>(0);
    }
}
