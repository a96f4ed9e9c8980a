/*
 * Builds the list of extra plugin class names that a multi-entry export loads automatically for an
 * entity. getDefaultPlugins runs two utility checks in turn and appends the matching class-name
 * array for each, so the history-model plugin always comes before the personal-information plugin
 * when both apply.
 */
package kd.hrmp.hies.multientry.business;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

public class DefaultEntryExportPluginService {

	private static String[] hismodelPlugins = new String[] {
			"kd.hr.hies.formplugin.hismodel.HisModelMultiEntryComHRExptPlugin"
	};

	private static String[] hrPersonPlugins = new String[] {
			"kd.hr.hies.formplugin.hrperson.HRPersonEntryExptPlugin",
	};

	private static final String[] odcFilterPlugins = new String[] {
			"kd.hr.hies.formplugin.odc.filter.OdcFilterMultiEntryExportPlugin"
	};

	private static final String[] odcFilterEntityIds = new String[]{
			"haos_adminorghrf7",
			"hbpm_positionhrf7",
			"hbpm_positionhrf7",
			"hbjm_jobgradehr",
			"hbjm_joblevelhr",
			"hbjm_jobhr"
	};

	public DefaultEntryExportPluginService() {
	}

	/**
	 * 获取自动加载的插件类
	 */
	public static List<String> getDefaultPlugins(String entityId, DynamicObject templateData) {
		// A new list is built on every call from stream copies of the static arrays, so callers
		// may change it freely; an entity matching neither check gets an empty list, never null.
		List<String> list = new LinkedList<>();
		// 历史模型插件
		if (HIESUtil.needLoadHisModelPlugin(entityId)) {
			List<String> collect = Arrays.stream(DefaultEntryExportPluginService.hismodelPlugins).collect(Collectors.toList());
			list.addAll(collect);
		}
		// 个人基本信息
		if (TemplateFormCommonUtil.needLoadHRPersonplugin(Lists.newArrayList(entityId))) {
			List<String> collect = Arrays.stream(DefaultEntryExportPluginService.hrPersonPlugins).collect(Collectors.toList());
			list.addAll(collect);
		}
		return list;
	}

}
