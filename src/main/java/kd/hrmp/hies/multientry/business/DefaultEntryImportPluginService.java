/*
 * Builds the list of plugin class names that a multi-entry import registers automatically for an
 * entity. getDefaultPlugins runs the same two checks as the export side, history model first and
 * personal information second, and appends each matching group of class names in that order.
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

/**
 * 多分录导入需要自动注册的插件
 */
public class DefaultEntryImportPluginService {

	private static String[] hismodelPlugins = new String[] {
		"kd.hr.hies.formplugin.hismodel.HisModelMultiEntryComHRImptPlugin"
	};

	private static String[] hrPersonPlugins = new String[] {
			"kd.hr.hies.formplugin.hrperson.HRPersonEntryImptPlugin",
	};

	private static String[] hrPersonUniquePlugins = new String[]{
			"kd.hr.hies.formplugin.hrperson.HRPersonUniqueEntryPlugin"
	};

	private static final String[] odcFilterPlugins = new String[] {
			"kd.hr.hies.formplugin.odc.filter.OdcFilterMultiEntryImportPlugin"
	};

	private static final String[] odcFilterEntityIds = new String[]{
			"haos_adminorghrf7",
			"hbpm_positionhrf7",
			"hbpm_positionhrf7",
			"hbjm_jobgradehr",
			"hbjm_joblevelhr",
			"hbjm_jobhr"
	};
	public DefaultEntryImportPluginService() {
	}

	/**
	 * 获取自动加载的插件类
	 */
	public static List<String> getDefaultPlugins(String entityId, DynamicObject templateData) {
		// Created anew on each call and filled with copies of the static arrays; if neither check
		// matches, the caller receives an empty list rather than null.
		List<String> list = new LinkedList<>();
		if (HIESUtil.needLoadHisModelPlugin(entityId)) {
			List<String> collect = Arrays.stream(DefaultEntryImportPluginService.hismodelPlugins).collect(Collectors.toList());
			list.addAll(collect);
		}
		// 个人基本信息
		if (TemplateFormCommonUtil.needLoadHRPersonplugin(Lists.newArrayList(entityId))) {
			List<String> collect = Arrays.stream(DefaultEntryImportPluginService.hrPersonPlugins).collect(Collectors.toList());
			list.addAll(collect);
		}

		return list;
	}
}
