package kd.hrmp.hies.multientry.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.Result;

/**
 * 多表抬头模板服务
 */
public interface IMultiEntryTemplateService {

    /**
     * 生成模板预览
     *
     * @param tplobj 模板动态对象
     * @param param  上下文参数
     * @return 结果
     */
    Result genPreView(DynamicObject tplobj, Map<String, Object> param);

    /**
     * 多表抬头模板校验
     *
     * @param param 上下文参数
     * @return 结果
     */
    Result templateValidate(Map<String, Object> param);

    /**
     * 显示导入模板选择列表前的事件处理
     *
     * @param param 上下文参数
     * @return 结果
     */
    Result beforeShowImptTplSelectListEvent(Map<String, Object> param);

    /**
     * 显示字段条件页面前的事件处理
     *
     * @param param 上下文参数
     * @return 结果
     */
    Result beforeShowFieldConditionPageEvent(Map<String, Object> param);

    /**
     * 显示导出模板选择列表前的事件处理
     *
     * @param param 上下文参数
     * @return 结果
     */
    Result beforeShowExptTplSelectListEvent(Map<String, Object> param);


}
