/*
 * Resolves service interfaces to singleton implementations through a fixed table keyed by
 * interface simple name. Both lookups go through the string form, and unknown names fail with a
 * localized business exception.
 */
package kd.hrmp.hies.multientry.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hrmp.hies.multientry.common.HiesEntryRes;
import kd.hrmp.hies.multientry.mservice.MultiEntryServiceImpl;
import kd.hrmp.hies.multientry.mservice.MultiEntryTemplateService;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryService;
import kd.hrmp.hies.multientry.mservice.api.IMultiEntryTemplateService;

public class ServiceFactory {
    /**
     * Keys are simple names only, so two interfaces with the same simple name in different
     * packages would share one entry.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>();

    static {
        serviceMap.put(IMultiEntryService.class.getSimpleName(),
                MultiEntryServiceImpl.class.getName());
        serviceMap.put(IMultiEntryTemplateService.class.getSimpleName(),
                MultiEntryTemplateService.class.getName());
    }

    public static <T> T getService(Class<T> clazz) {
        // The cast is unchecked; it relies on the table pairing each interface with its own
        // implementation.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("未找到%s对应的服务实现。", HiesEntryRes.ServiceFactory_1.resId(),
                            "hrmp-hies-multientry", new Object[0]), serviceName));
        }
        // Every caller gets the same registered instance, so implementations share any state they
        // hold.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
