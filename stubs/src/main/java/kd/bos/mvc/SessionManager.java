// Stand-in for the host platform (kd.bos): the live views of the session, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    // stand-in: a view registers itself when created
    public void put(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    // stand-in: a closed (released) view leaves the session
    public void remove(String pageId) {
        if (pageId != null) {
            views.remove(pageId);
        }
    }
}
