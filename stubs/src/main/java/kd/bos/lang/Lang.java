// Stand-in for the host platform (kd.bos): UI language of the current request.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? zh_CN : rc.getLang();
    }
}
