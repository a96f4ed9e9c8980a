/*
 * Runs as a scheduled task that builds a multi-entry template preview file in the background.
 * execute rebuilds the caller's RequestContext from the task parameters, deserializes the template
 * data entity and calls genPreView of IMultiEntryTemplateService on the given route app. The
 * outcome is reported back as custom data holding either downloadUrl or error.
 */
package kd.hrmp.hies.multientry.business.template;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryTemplateService;

public class TplDownLoadTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(TplDownLoadTask.class);
    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> cusMap = Maps.newHashMapWithExpectedSize(3);
        try {
            // Works on a copy so the removals below leave the caller's map untouched; whatever
            // keys remain after them are forwarded to genPreView as its parameter map.
            Map<String, Object> newMap = new HashMap(map.size());
            newMap.putAll(map);
            Object sourceRc = newMap.remove("requestContext");
            RequestContext newRc;
            // The context may arrive as the object itself or as its JSON text. A copy is installed
            // on the current thread so later service calls and logs run under the caller's
            // identity and trace id.
            if (sourceRc instanceof RequestContext) {
                newRc = (RequestContext)sourceRc;
            } else {
                newRc = (RequestContext)JSONObject.parseObject(sourceRc.toString(), RequestContext.class);
            }

            RequestContext.set(RequestContext.copy(newRc));
            MethodUtil.syncRequestTraceId(RequestContext.get());
            LOGGER.info("TplDownLoadTask execute,nTraceID:{}", RequestContext.get().getTraceId());
            String routeAppId = (String)newMap.remove("routeAppId");
            Object dataEntityStr = newMap.remove("dataEntity");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hies_multientry_tpl");
            // dataEntity must be serialized text of a hies_multientry_tpl object; references are
            // loaded afterwards so genPreView receives filled-in base data.
            Object dataEntity = DataEntitySerializer.deSerializerFromString((String)dataEntityStr, dataEntityType);
            BusinessDataReader.loadRefence(new Object[]{dataEntity}, dataEntityType);
            Result result = (Result) DispatchServiceHelper.invokeService("kd.hrmp.hies.multientry.servicehelper", routeAppId,
                    IMultiEntryTemplateService.class.getSimpleName(), "genPreView", new Object[]{dataEntity, newMap});
            // A null or empty result leaves cusMap empty, so the feedback carries neither key.
            if (!ObjectUtils.isEmpty(result)) {
                if (result.isSuccess()) {
                    cusMap.put("downloadUrl", result.getData());
                } else {
                    cusMap.put("error", result.getMsg());
                }
            }
            LOGGER.info("TplDownLoadTask execute end", RequestContext.get().getTraceId());
        } catch (Throwable e) {
            LOGGER.error(this.getClass().getSimpleName() + "_exception", e);
            // Recorded before rethrowing so the finally block still reports the message.
            cusMap.put("error", e.getMessage());
            throw new KDException(new ErrorCode("001", this.getClass().getSimpleName() + "_exception failed."), "", e);
        } finally {
            // Runs on success and failure alike, so the task always ends at 100 percent with
            // cusMap as its custom data.
            this.feedbackProgress(100, "", cusMap);
            this.feedbackCustomdata(cusMap);
        }

    }

}
