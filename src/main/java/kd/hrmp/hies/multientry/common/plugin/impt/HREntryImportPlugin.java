/*
 * Declares the hooks an entry import plugin can implement, one per event name in
 * HREntryImpPluginEngine's table, each taking that event's own args type. Every hook is a default
 * no-op, so a plugin overrides only the events it needs, and the engine can call any hook on every
 * loaded plugin.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "HR分录导入插件接口")
public interface HREntryImportPlugin {

    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
    }

    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
    }

    default void beforeShowFieldConditionPage(BeforeShowFieldConditionPageEventArgs args) {
    }

    default void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void afterUploadFile(AfterUploadFileEventArgs args) {
    }

    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    default void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
    }

    /**
     * Receives an AfterInitContextArgs rebuilt from the import context for each plugin. Changes
     * made here to its unique fields, F7 format config and ignore-validate setting are copied back
     * into the context after this returns.
     */
    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void afterParseBillData(AfterParseBillDataEventArgs args) {
    }


    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void afterF7Matched(AfterF7MatchedEventArgs args) {
    }

    default void afterValidate(AfterValidateEventArgs args) {
    }

    default void beforeBackFillData(BeforeBackFillDataEventArgs args) {
    }

    default void afterBackFillData(AfterBackFillDataEventArgs args) {
    }

}
