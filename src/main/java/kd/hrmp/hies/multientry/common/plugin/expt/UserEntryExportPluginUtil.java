/*
 * Builds the list of export plugin instances for one export and announces that list to the
 * plugins. Class names come from four sources in a fixed order: enabled tenant-wide entries,
 * default plugins for the entity and template, a comma-separated operation list, and enabled
 * template entries. The first occurrence of a name fixes its place, and later repeats are dropped.
 * Each name is instantiated reflectively, and afterLoadUserPlugin is then fired through
 * UserEntryExportPluginEngine so plugins can inspect or change the list before it is returned.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hies.common.util.HIESUtil;
import kd.hrmp.hies.multientry.business.DefaultEntryExportPluginService;
import kd.hrmp.hies.multientry.core.init.EntryExportContext;

/**
 * <p>sdk 用户插件初始化工具类</p>
 *
 */
public class UserEntryExportPluginUtil{

    private static final Log logger = LogFactory.getLog(UserEntryExportPluginUtil.class);

    /**
     * 获取sdk导出插件对象
     */
    public static List<HREntryExportPlugin> getHREntryExportPlugin(String opPlugins, String tplPlugins, EntryExportContext entryExportContext, DynamicObject templateData) {
        List<String> defaultPlugins = DefaultEntryExportPluginService.getDefaultPlugins(entryExportContext.getEntityId(), templateData);

        logger.info("getHREntryExportPlugin_entityId:{} defaultPlugins:{} opPlugins:{}", entryExportContext.getEntityId(), defaultPlugins, opPlugins);
        List<HREntryExportPlugin> userPluginInstances = initPlugin(HIESUtil.getGlobalPlugins(), defaultPlugins, opPlugins, tplPlugins, HREntryExportPlugin.class);

        if (CollectionUtils.isNotEmpty(userPluginInstances)) {
            // Plugins are iterated over a copy while the event args carry the original list. A
            // plugin may therefore add or remove entries through the args without disturbing the
            // loop, and those changes show up in the returned list.
            List<HREntryExportPlugin> copyUserPluginInstances = userPluginInstances.stream().collect(Collectors.toList());
            AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(entryExportContext);
            args.setUserPlugin(userPluginInstances);
            UserEntryExportPluginEngine.fireUserPluginEvent(copyUserPluginInstances, "afterLoadUserPlugin", args);
        }
        return userPluginInstances;
    }

    /**
     * 获取sdk导出插件对象
     */
    public static List<HREntryExportPlugin> getHREntryExportPlugin(String opPlugins, String extParams,
                                                                  String entityId, String entryKey, IFormView formView, String tplType) {
        // This overload has no context or template, so it passes no default plugins and no
        // template plugins, leaving only global and operation plugins.
        List<HREntryExportPlugin> userPluginInstances = initPlugin(HIESUtil.getGlobalPlugins(),
                new ArrayList<>(0), opPlugins, null, HREntryExportPlugin.class);
        if (CollectionUtils.isNotEmpty(userPluginInstances)) {
            List<HREntryExportPlugin> copyUserPluginInstances = userPluginInstances.stream().collect(Collectors.toList());
            AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(extParams, entityId, entryKey, formView, tplType);
            args.setUserPlugin(userPluginInstances);
            UserEntryExportPluginEngine.fireUserPluginEvent(copyUserPluginInstances, "afterLoadUserPlugin", args);
        }
        return userPluginInstances;
    }

    private static <T> List<T> initPlugin(String globalPlugins, List<String> defaultPlugins,
                                          String opPlugins, String tplPlugins, Class<T> cls) {
        List<T> userPluginInstances = new LinkedList<>();
        List<String> userPluginClassList = new LinkedList<>();

        // 先设置全局租户插件
        if (StringUtils.isNotEmpty(globalPlugins)) {
            JSONArray jsonArray = JSONObject.parseArray(globalPlugins);
            // Each array element is cast to a JSON object, and entries whose Enabled is false or
            // absent are skipped. distinct only removes repeats within this one array; repeats
            // across sources are caught by userPluginClassList.
            jsonArray.stream().map(obj -> (JSONObject) obj)
                    .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                    .map(jsonObject -> jsonObject.getString("ClassName"))
                    .distinct()
                    .forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 设置默认插件
        if (CollectionUtils.isNotEmpty(defaultPlugins)) {
            defaultPlugins.forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }

        if (StringUtils.isNotEmpty(opPlugins)) {
            // The string is split on commas without trimming. For "p.A,p.A,,p.B", distinct leaves
            // p.A, an empty name and p.B, and setPluginInstance drops the empty one.
            Arrays.stream(opPlugins.split(",")).distinct()
                    .forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 设置模板连带插件
        if (StringUtils.isNotEmpty(tplPlugins)) {
            JSONArray jsonArray = JSONObject.parseArray(tplPlugins);
            jsonArray.stream().map(obj -> (JSONObject) obj)
                    .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                    .map(jsonObject -> jsonObject.getString("ClassName"))
                    .distinct()
                    .forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }

        return userPluginInstances;
    }

    private static <T> void setPluginInstance(List<T> userPluginInstances, List<String> userPluginClassList, String classPath, Class<T> cls) {
        if (StringUtils.isEmpty(classPath)) {
            return;
        }
        if (userPluginClassList.contains(classPath)) {
            return;
        }
        // The name is marked as seen before instantiation, so a class that fails to load is not
        // retried by a later source.
        userPluginClassList.add(classPath);

        try {
            Object instance = TypesContainer.createInstance(classPath);
            // An object is kept only when the requested type's simple name matches
            // HREntryExportPlugin and the object really is one; any other cls yields an empty
            // list.
            if (cls.getSimpleName().equalsIgnoreCase(HREntryExportPlugin.class.getSimpleName())
                    && instance instanceof HREntryExportPlugin) {
                userPluginInstances.add((T)instance);
            }

        } catch (Throwable ex) {
            // Any failure, including errors thrown while loading the class, is logged with the
            // class name and skipped, so one bad plugin does not stop the rest.
            logger.error("setPluginInstances {} createInstance error.", classPath, ex);
        }


    }
}
