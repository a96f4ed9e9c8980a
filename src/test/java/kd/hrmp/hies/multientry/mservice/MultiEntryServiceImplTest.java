/*
 * Calls downLoadCurrentTemplate through ServiceFactory with only formId in the params and no entry
 * key, and expects a failed Result with code "999" and the message asking for operation parameters
 * to be configured first.
 */
package kd.hrmp.hies.multientry.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.hies.common.dto.Result;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryService;
import kd.hrmp.hies.multientry.servicehelper.ServiceFactory;

class MultiEntryServiceImplTest {

    @Test
    void downLoadCurrentTemplateWithoutEntryKeyFails() {
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "any_bill");

        Result result = ServiceFactory.getService(IMultiEntryService.class).downLoadCurrentTemplate(params);

        assertFalse(result.isSuccess());
        assertEquals("999", result.getCode());
        assertEquals("请先配置操作参数。", result.getMsg());
    }
}
