/*
 * String keys naming the two import template types, current and config.
 */
package kd.hrmp.hies.multientry.common.enu;

import kd.sdk.annotation.SdkPublic;

/**
 * 导入模板类型
 */
@SdkPublic(scriptName = "导入模板类型")
public interface TplTypeConstant {

    String CURRENT = "current";

    String CONFIG = "config";


}
