/*
 * Builds the ordered list of entry import plugin instances for one import, then fires
 * afterLoadUserPlugin on it. Class names come from four sources in a fixed order: the global
 * plugin config, the defaults for the entity and template, the operation's comma-separated list,
 * and the template's JSON list. Each name is instantiated at most once. Names that are empty,
 * repeated, failing or not an HREntryImportPlugin are left out, so the list order is the order in
 * which the engine later calls the plugins.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hies.common.util.HIESUtil;
import kd.hrmp.hies.multientry.business.DefaultEntryImportPluginService;

public class UserEntryImportPluginUtil {

    private static final Log logger = LogFactory.getLog(UserEntryImportPluginUtil.class);

    @SuppressWarnings("unchecked")
    public static List<HREntryImportPlugin> getHREntryImportPlugin(String opPlugins, String tplPlugins, String extParams,
                                                                   ConcurrentHashMap<String, Object> customParams, String entityId,
                                                                   String entryKey, IFormView formView, IDataModel dataModel, String tplType, DynamicObject templateData) {
        // HR分录插件
        List<String> defaultPlugins = DefaultEntryImportPluginService.getDefaultPlugins(entityId, templateData);
        logger.info("getHREntryImportPlugin_entityId:{} defaultPlugins:{} opPlugins:{} tplPlugins:{}",entityId,defaultPlugins,opPlugins,tplPlugins);
        // Passing HREntryImportPlugin.class is required, because setEntryPluginInstance adds an
        // instance only when the class's simple name matches that interface.
        List<HREntryImportPlugin> userPluginInstances = initEntryPlugin(HIESUtil.getGlobalPlugins(), defaultPlugins, opPlugins, tplPlugins, HREntryImportPlugin.class);

        if (CollectionUtils.isNotEmpty(userPluginInstances)) {
            // 事件实际可能修改list，所以这里使用一个list
            List<HREntryImportPlugin> copyUserPluginInstances = userPluginInstances.stream().collect(Collectors.toList());
            AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
            // The args hold the list that is returned to the caller, while the engine iterates the
            // copy, so a plugin that edits that list during this event does not disturb the loop
            // over the copy.
            args.setUserPlugin(userPluginInstances);
            HREntryImpPluginEngine.fireImptPluginEvent(copyUserPluginInstances, "afterLoadUserPlugin", args);
        }
        return userPluginInstances;
    }

    private static <T> List<T> initEntryPlugin(String globalPlugins, List<String> defaultPlugins, String opPlugins, String tplPlugins, Class<T> cls) {
        List<T> userPluginInstances = new LinkedList<>();
        List<String> userPluginClassList = new LinkedList<>();

        // 全局（默认）
        if (StringUtils.isNotEmpty(globalPlugins)) {
            // The global and template configs are JSON arrays of objects. An entry counts only
            // when its Enabled flag is true (fastjson's getBooleanValue gives false when the flag
            // is absent), and it contributes its ClassName.
            JSONArray jsonArray = JSONArray.parseArray(globalPlugins);
            jsonArray.stream()
                .map(obj -> (JSONObject) obj)
                .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                .map(jsonObject -> jsonObject.getString("ClassName"))
                .distinct()
                .forEach(classPath -> setEntryPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 默认插件
        if (CollectionUtils.isNotEmpty(defaultPlugins)) {
            defaultPlugins.forEach(classPath -> setEntryPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 操作插件
        if (StringUtils.isNotEmpty(opPlugins)) {
            // Pieces are taken as written, with no trimming. Empty pieces, such as the middle one
            // in "a.X,,b.Y", reach setEntryPluginInstance and are skipped there.
            Arrays.stream(opPlugins.split(",")).distinct()
                .forEach(classPath -> setEntryPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // 模版插件
        if (StringUtils.isNotEmpty(tplPlugins)) {
            JSONArray jsonArray = JSONArray.parseArray(tplPlugins);
            jsonArray.stream()
                .map(obj -> (JSONObject) obj)
                .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                .map(jsonObject -> jsonObject.getString("ClassName"))
                .distinct()
                .forEach(classPath -> setEntryPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        return userPluginInstances;
    }

    private static <T> void setEntryPluginInstance(List<T> userPluginInstances, List<String> userPluginClassList, String classPath, Class<T> cls) {
        if (StringUtils.isEmpty(classPath)) {
            return;
        }
        // The shared name list makes the first source win: a class listed both globally and in the
        // template is created once, at its global position.
        if (userPluginClassList.contains(classPath)) {
            return;
        }
        // The name is recorded before instantiation, so a class that fails to load or is not a
        // plugin is not tried again from a later source.
        userPluginClassList.add(classPath);
        try {
            Object instance = TypesContainer.createInstance(classPath);
            if (cls.getSimpleName().equalsIgnoreCase(HREntryImportPlugin.class.getSimpleName())
                && instance instanceof HREntryImportPlugin) {// HR分录插件
                userPluginInstances.add((T) instance);
            }
        } catch (Throwable ex) {
            // Catching Throwable also covers class-loading errors, so one bad class name is logged
            // and the remaining names are still loaded.
            logger.error("setPluginInstances {} createInstance error.", classPath, ex);
        }
    }
}
