// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/** A multi-language text kept as language number to text; the current language is the request's (zh_CN by default). */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** A text in the current language. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        return get(currentLang());
    }

    @Override
    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    static String currentLang() {
        RequestContext rc = RequestContext.get();
        Lang lang = rc == null ? null : rc.getLang();
        return lang == null ? Lang.zh_CN.name() : lang.name();
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
