// Stand-in for the platform class kd.bos.lang.Lang, written from this project's calls.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN,
    en_US;

    /** The language of the current request context. */
    public static Lang get() {
        return RequestContext.getOrCreate().getLang();
    }
}
