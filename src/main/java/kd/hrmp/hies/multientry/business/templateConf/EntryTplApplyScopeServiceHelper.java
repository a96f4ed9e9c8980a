/*
 * Decides which templates of a given entity a user may use by combining five scope rules into one
 * id filter. getTemplateQFilter unions template ids granted globally, by user, by role, by
 * organization and by organization plus role, and returns a QFilter of id in that union. The
 * organization rules read template ids from t_hies_diaetplorg and t_hies_diaetplroleorg on the hr
 * route and load those templates' org rows. They then widen each org to its subordinates through
 * getSubAdminOrgList, which searches haos_adminorgstruct by structure long number. All methods are
 * static and share only the logger.
 */
package kd.hrmp.hies.multientry.business.templateConf;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 实现模板的管理范围逻辑
 *
 */
public class EntryTplApplyScopeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(EntryTplApplyScopeServiceHelper.class);

    /**
     * Column holding an org's position in the admin structure; the like pattern built from it
     * treats "!" as the level separator.
     */
    private static final String FIELD_STRUCT_LONG_NUMBER = "structlongnumber";


    /**
     * 获取当前用户有权限的模板
     */
    public static QFilter getCurrentUserTemplate(String queryEntityId) {
        // Gathers the user id, the user's main org and roles, and always includes global templates
        // of every source. Any exception is logged and turns into a null return, so callers must
        // handle null rather than an empty filter.
        try {
            Long currentUserId = UserServiceHelper.getCurrentUserId();
            long mainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
            Set<String> roles = PermissionServiceHelper.getRolesByUser(currentUserId);
            return getTemplateQFilter(currentUserId, roles, mainOrgId, true,queryEntityId);
        } catch (Exception e) {
            LOGGER.error("TemplateApplyScopeServiceHelper getCurrentUserTemplate error", e);
            return null;
        }
    }

    /**
     * 各种类型下的模板集合
     */
    public static QFilter getTemplateQFilter(long userId, Set<String> roles, long orgId, boolean isIncludeFullTpl,String queryEntityId) {
        LOGGER.info("TemplateApplyScopeServiceHelper getTemplateQFilter parameter,userId:{},roles:{},orgId:{}", userId,roles,orgId);
        // queryEntityId names the template entity that all scope queries below run against.
        HRBaseServiceHelper baseDataListHelper = new HRBaseServiceHelper(queryEntityId);
        // 模板id
        Set<Long> templateIds = Sets.newHashSetWithExpectedSize(16);
        // 模板按照全局取得
        Set<Long> globalTemplate = new HashSet<>(16);
        // With isIncludeFullTpl false, global templates whose source is neither normal nor empty
        // are left out.
        if(isIncludeFullTpl){
            globalTemplate = getGlobalTemplate(baseDataListHelper);
        }else{
            globalTemplate = getGlobalTemplateExFullTpl(baseDataListHelper);
        }
        templateIds.addAll(globalTemplate);
        LOGGER.info("userId:{},GlobalTemplate:{}", userId,globalTemplate);
        // 模板按照用户取得
        Set<Long> userScopeTemplate = getUserScopeTemplate(baseDataListHelper, userId);
        LOGGER.info("userId:{},userScopeTemplate:{}", userId,userScopeTemplate);
        templateIds.addAll(userScopeTemplate);

        // 模板按照角色取得
        Set<Long> roleScopeTemplate = getRoleScopeTemplate(baseDataListHelper, roles);
        LOGGER.info("userId:{},roleScopeTemplate:{}", userId,roleScopeTemplate);
        templateIds.addAll(roleScopeTemplate);

        // 模板按照组织取得
        Set<Long> orgScopeTemplate = getOrgScopeTemplate(baseDataListHelper, orgId);
        LOGGER.info("userId:{},orgScopeTemplate:{}", userId,orgScopeTemplate);
        templateIds.addAll(orgScopeTemplate);

        // 模板按照组织角色取得
        Set<Long> orgRoleScopeTemplate = getOrgRoleTemplate(baseDataListHelper, roles, orgId);
        templateIds.addAll(orgRoleScopeTemplate);
        LOGGER.info("userId:{},orgRoleScopeTemplate:{}", userId,orgRoleScopeTemplate);

        LOGGER.info("userId:{},templateIds:{}", userId,templateIds);
        // Duplicates across scopes collapse in the set, so a template reachable by several rules
        // appears once.
        return new QFilter("id", "in", templateIds);
    }

    @ExcludeFromJacocoGeneratedReport
    private static Set<Long> getOrgRoleTemplate(HRBaseServiceHelper baseDataListHelper, Set<String> roles, long orgId) {
        // 符合条件的id
        Set<Long> templateIds = new HashSet<>(16);

        // 模板范围-按组织+角色加载模板
        Set<Long> orgRoleTplIdSet = new HashSet<>(16);
        // The key only labels the DataSet query; the org query below uses the same key.
        String orgRoleAlgoKey = EntryTplApplyScopeServiceHelper.class.getName() + ".getTemplateQFilter";
        try (
                DataSet orgRoleTplIds = DB.queryDataSet(orgRoleAlgoKey, new DBRoute("hr"), "select fid from t_hies_diaetplroleorg");
        ) {
            while (orgRoleTplIds.hasNext()) {
                Row row = orgRoleTplIds.next();
                orgRoleTplIdSet.add(row.getLong("fid"));
            }
        }
        QFilter orgRoleTplFilter = new QFilter("id", "in", orgRoleTplIdSet);
        QFilter[] orgRoleTplFilterArray = new QFilter[]{orgRoleTplFilter};
        DynamicObject[] orgRoleTplDys = baseDataListHelper.query("id,orgrolelist,orgrole,orgrolenumber,isincludesuborgrole"
                , orgRoleTplFilterArray);

        for (DynamicObject dynamicObject : orgRoleTplDys) {
            DynamicObjectCollection orgRoleList = dynamicObject.getDynamicObjectCollection("orgrolelist");
            for (DynamicObject orgRole : orgRoleList) {
                Set<Long> adminOrgIds = new HashSet<>(orgRoleList.size());
                // Each row pairs one organization with one role; the org id is read as Long and
                // the role id as String to match the roles set.
                Long org = (Long) ((DynamicObject) orgRole.get("orgrolenumber")).get("id");
                String role = (String) ((DynamicObject) orgRole.get("orgrole")).get("id");
                adminOrgIds.add(org);
                boolean isincludesuborg = orgRole.getBoolean("isincludesuborgrole");
                if (isincludesuborg) {
                    Set<Long> subAdminOrgList = getSubAdminOrgList(adminOrgIds, Boolean.TRUE);
                    adminOrgIds.addAll(subAdminOrgList);
                }
                // The template qualifies only if the same row grants both: orgId is the row's org
                // or, when sub-orgs are included, one of its descendants, and the user holds that
                // row's role. Example: row org 10 with sub-orgs, orgId 15 under 10 and role R in
                // roles gives a match; without R there is none.
                if (adminOrgIds.contains(orgId) && roles.contains(role)) {
                    templateIds.add(dynamicObject.getLong("id"));
                }
            }
        }
        return templateIds;
    }

    /**
     * 获得模板 一级数据结果
     */
    private static Set<Long> getOrgScopeTemplate(HRBaseServiceHelper baseDataListHelper, long orgId) {
        // 模板id
        Set<Long> templateIds = new HashSet<>(16);

        // 模板范围-按组织加载模板
        Set<Long> hrTplIdSet = new HashSet<>(16);
        String algoKey = EntryTplApplyScopeServiceHelper.class.getName() + ".getTemplateQFilter";
        try (
                DataSet hrTplIds = DB.queryDataSet(algoKey, new DBRoute("hr"), "select fid from t_hies_diaetplorg");
        ) {
            while (hrTplIds.hasNext()) {
                Row row = hrTplIds.next();
                hrTplIdSet.add(row.getLong("fid"));
            }
        }
        QFilter tplFilter = new QFilter("id", "in", hrTplIdSet);
        QFilter[] tplFilterArray = new QFilter[]{tplFilter};
        // Each loaded template's orglist rows are gathered into one set; a template qualifies when
        // orgId is any of its orgs or, for rows with isincludesuborg, their descendants.
        DynamicObject[] tplDys = baseDataListHelper.query("id,orglist,org,isincludesuborg", tplFilterArray);
        for (DynamicObject dynamicObject : tplDys) {
            DynamicObjectCollection orglist = dynamicObject.getDynamicObjectCollection("orglist");
            Set<Long> adminOrgIds = new HashSet<>(orglist.size());
            for (DynamicObject org : orglist) {
                Long rowOrgId = (Long) ((DynamicObject) org.get("org")).get("id");
                adminOrgIds.add(rowOrgId);
                boolean isincludesuborg = org.getBoolean("isincludesuborg");
                if (isincludesuborg) {
                    // Expands only this row's org and adds the result back.
                    Set<Long> subAdminOrgList = getSubAdminOrgList(Sets.newHashSet(rowOrgId), Boolean.TRUE);
                    adminOrgIds.addAll(subAdminOrgList);
                }
            }
            if (adminOrgIds.contains(orgId)) {
                templateIds.add(dynamicObject.getLong("id"));
            }
        }
        return templateIds;
    }

    /**
     * 获得模板 一级数据结果
     */
    private static Set<Long> getRoleScopeTemplate(HRBaseServiceHelper baseDataListHelper, Set<String> roles) {
        // 模板范围-按角色单独加载模板
        // 模板id
        QFilter roleIdFilter = new QFilter("rolelist.role", "in", roles);
        QFilter[] idFilterArray = new QFilter[]{roleIdFilter};
        DynamicObject[] roleDys = baseDataListHelper.query("id", idFilterArray);
        return Arrays.stream(roleDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获得模板 一级数据结果
     */
    private static Set<Long> getUserScopeTemplate(HRBaseServiceHelper baseDataListHelper, long userId) {
        // 模板范围-按用户加载模板
        QFilter userIdFilter = new QFilter("userlist.user", "=", userId);
        QFilter[] userIdFilterArray = new QFilter[]{userIdFilter};
        DynamicObject[] userDys = baseDataListHelper.query("id", userIdFilterArray);
        return Arrays.stream(userDys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 按照加载方案为全局加载模板
     */
    private static Set<Long> getGlobalTemplate(HRBaseServiceHelper baseDataListHelper) {
        // 模板范围-按全局加载
        QFilter globalFilter = new QFilter("allocationpolicy", "=", "0");
        QFilter[] globalFilterArray = new QFilter[]{globalFilter};
        // 模板id
        DynamicObject[] ids = baseDataListHelper.query("id", globalFilterArray);
        return Arrays.stream(ids).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 按照加载方案为全局加载模板（排除全栏模板）
     */
    private static Set<Long> getGlobalTemplateExFullTpl(HRBaseServiceHelper baseDataListHelper) {
        // 模板范围-按全局加载
        QFilter globalFilter = new QFilter("allocationpolicy", "=", "0");
        // Keeps only global templates with source normal or empty.
        QFilter qFilter = new QFilter("source", "in", Arrays.asList("normal", ""));
        QFilter[] globalFilterArray = new QFilter[]{globalFilter, qFilter};
        // 模板id
        DynamicObject[] ids = baseDataListHelper.query("id", globalFilterArray);
        return Arrays.stream(ids).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 查到管理组织的所有下级组织
     */
    @ExcludeFromJacocoGeneratedReport
    public static Set<Long> getSubAdminOrgList(Set<Long> orgIds, Boolean isEnabled) {

        // Starts as a match on the given org ids. initLongNumberParams later ORs descendant
        // patterns onto this same object, and the widened filter is reused in the second query.
        QFilter orgIdFilter = new QFilter("adminorg.id",
                "in", orgIds);
        // 可以查到下级组织的qfilter
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");

        // The first query reads the long numbers of the given orgs from current versions with
        // datastatus 1. If none is found, an empty set is returned, without even the input orgs.
        DynamicObject[] longNumberDys = HRBaseDaoFactory.getInstance("haos_adminorgstruct")
                .query(FIELD_STRUCT_LONG_NUMBER, new QFilter[]{orgIdFilter, currentFilter, dataStatusFilter});

        Set<Long> subOrgIds = Sets.newHashSetWithExpectedSize(16);

        if (!(Objects.isNull(longNumberDys) || longNumberDys.length == 0)) {
            initLongNumberParams(orgIdFilter, longNumberDys);
            QFilter[] filters;
            // The enable filter applies only to the second query, and datastatus is not filtered
            // there. The result holds the given orgs themselves as well as their descendants,
            // since orgIdFilter still matches their ids.
            if (isEnabled) {
                QFilter enableFilter = new QFilter("adminorg.enable", "=", "1");
                filters = new QFilter[]{orgIdFilter, enableFilter, currentFilter};
            } else {
                filters = new QFilter[]{orgIdFilter, currentFilter};
            }
            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("haos_adminorgstruct")
                    .queryColl("adminorg.id adminorg", filters, null);
            int size = dyColl.size();
            for (int i = 0; i < size; i++) {
                subOrgIds.add(dyColl.get(i).getLong("adminorg"));
            }
            return subOrgIds;
        }
        return subOrgIds;
    }

    @ExcludeFromJacocoGeneratedReport
    private static void initLongNumberParams(QFilter orgIdFilter, DynamicObject[] longNumberDys) {

        // Sorted so that a shorter prefix always comes before the long numbers that extend it.
        List<String> longNumList = Arrays.stream(longNumberDys)
                .map(it -> it.getString("structlongnumber")).sorted().collect(Collectors.toList());

        LOGGER.info("initLongNumberParams_before,count:{}", longNumList.size());

        Set<String> longNumSet = Sets.newHashSetWithExpectedSize(longNumberDys.length);
        for (String longNumber : longNumList) {
            if (HRStringUtils.isNotEmpty(longNumber)) {
                // Drops a long number already covered by a kept prefix. Example: sorted 10!20,
                // 10!20!30, 11 keeps 10!20 and 11 and skips 10!20!30, whose rows the 10!20 pattern
                // already reaches.
                if (longNumSet.stream().noneMatch(kept -> longNumber.startsWith(kept + "!"))) {
                    longNumSet.add(longNumber);
                }
            }
        }

        if (longNumSet.size() > 0) {
            LOGGER.info("initLongNumberParams_after,count:{}", longNumSet.size());
            for (String longNum : longNumSet) {
                // The pattern longNum!% matches every structure row below longNum but not longNum
                // itself; that row is still found by the id match.
                QFilter longNumberFilter = new QFilter("structlongnumber", "like", longNum + "!" + "%");
                orgIdFilter.or(longNumberFilter);
            }
        }
    }
}
