/*
 * Hook interface for export plugins. Every method has an empty default body, so an implementation
 * overrides only the events it needs and every other event does nothing. Each hook receives a
 * mutable arguments object whose setters let the plugin change the values that object carries.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "HR分录导出插件接口")
public interface HREntryExportPlugin {

	/**
	 * 系统加载用户插件后事件
	 * @param args
	 */
	default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) { }

	/**
	 * 打开导出模板下载列表页面前事件
	 * @param args
	 */
	default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) { }

	/**
	 * 初始化上下文之后
	 * @param args
	 */
	default void afterInitContext(AfterInitContextArgs args) { }

	/**
	 * 生成模板前事件
	 * @param args
	 */
	default void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {}


	/**
	 * 创建字段列前事件
	 * @param args
	 */
	default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {}
	/**
	 * 导出数据写入前 F7基础资料查询前
	 * @param args
	 */
	default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {}

	/**
	 * 导出数据写入前 F7基础资料查询后
	 * @param args
	 */
	default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {}

	/**
	 * 写入分录数据前事件
	 * @param args
	 */
	default void beforeWriteData(BeforeWriteDataEventArgs args) {}

}
