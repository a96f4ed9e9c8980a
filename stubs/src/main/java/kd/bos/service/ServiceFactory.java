// Stand-in for the platform class kd.bos.service.ServiceFactory, written from this project's calls.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

public class ServiceFactory {

    /** The platform service of the interface; only the language service is served. */
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IInteService.class) {
            return serviceClass.cast(INTE);
        }
        throw new UnsupportedOperationException("ServiceFactory.getService(" + serviceClass.getName() + ")");
    }

    private static final IInteService INTE = () -> {
        EnabledLang zh = new EnabledLang();
        zh.number = "zh_CN";
        zh.name = "简体中文";
        List<EnabledLang> langs = new ArrayList<>();
        langs.add(zh);
        return langs;
    };
}
