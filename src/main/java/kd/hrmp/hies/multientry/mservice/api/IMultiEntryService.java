package kd.hrmp.hies.multientry.mservice.api;

import java.util.Map;

import kd.hr.hies.common.dto.Result;

/**
 * 多表抬头导入导出服务
 */
public interface IMultiEntryService {

    /**
     * 下载导入导出模板信息
     */
    Result downLoadCurrentTemplate(Map<String, Object> customParam);

    /**
     * 开始导出操作
     */
    Result startExportExcel(Map<String, Object> customParam);

    /**
     * 上传文件后的事件处理
     *
     * @param resources 参数信息
     * @return 成功或失败
     */
    Result afterUploadFileEvent(Map<String, Object> resources);
}
