// Stand-in for the host platform (kd.bos): a server-side form view in memory. A form defined in
// src/main/resources/forms/<formId>.json gets its controls and plug-in and the plug-in's life cycle;
// the host's actions (click, confirm answers, progress polls) are fired by the example/tests.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {
    private static final Log log = LogFactory.getLog(FormView.class);

    private final FormShowParameter parameter;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, ConfirmCallBackListener> confirms = new HashMap<>();
    private final List<FormShowParameter> shownForms = new CopyOnWriteArrayList<>();
    private final List<String> downloadUrls = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Object> values = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            synchronized (cache) {
                return cache.get(key);
            }
        }

        public void put(String key, String value) {
            synchronized (cache) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }
        }

        public Map<String, String> getAll() {
            synchronized (cache) {
                return new HashMap<>(cache);
            }
        }
    };

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        SessionManager.getCurrent().put(parameter.getPageId(), this);
    }

    // stand-in: the host opens a root page (a ListShowParameter gives a list page, of the definition's billFormId if it names none)
    public static FormView open(FormShowParameter p) {
        JSONObject form = definition(p.getFormId());
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() == null && form != null) {
            ((ListShowParameter) p).setBillFormId(form.getString("billFormId"));
        }
        FormView view = p instanceof ListShowParameter ? new ListView((ListShowParameter) p) : new FormView(p);
        if (form != null) {
            view.load(form);
        }
        return view;
    }

    private static JSONObject definition(String formId) {
        try (InputStream in = formId == null ? null : FormView.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("form " + formId, e);
        }
    }

    private void load(JSONObject form) {
        if (parameter.getCaption() == null) {
            parameter.setCaption(form.getString("caption"));
        }
        for (Object item : form.getJSONArray("controls")) {
            JSONObject c = (JSONObject) item;
            String type = c.getString("type");
            Control control = "Label".equals(type) ? new Label() : "ProgressBar".equals(type) ? new ProgressBar() : new Control();
            control.setKey(c.getString("key"));
            controls.put(control.getKey(), control);
        }
        String pluginClass = form.getString("plugin");
        if (pluginClass != null) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + pluginClass, e);
            }
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(new PreOpenFormEventArgs(parameter));
            plugin.initialize();
            plugin.registerListener(e);
            plugin.afterCreateNewData(e);
            plugin.afterBindData(e);
        }
    }

    // stand-in: the user clicks a control
    public void click(String controlKey) {
        Control control = getControl(controlKey);
        if (control == null) {
            throw new IllegalArgumentException("no control " + controlKey + " on " + parameter.getFormId());
        }
        control.click();
    }

    // stand-in: the user answers the confirm box shown with this callback id
    public void confirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        if (listener == null) {
            throw new IllegalStateException("no confirm " + callBackId + " shown on " + parameter.getFormId());
        }
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result));
    }

    // stand-in: the user types a value into a field
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    // stand-in: one poll of the client on the started progress bars of an open view
    public void pollProgress() {
        if (SessionManager.getCurrent().getView(parameter.getPageId()) != this) {
            return;
        }
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof ProgressBar) {
                ((ProgressBar) control).poll();
            }
        }
    }

    // stand-in: forms shown from this view, in order
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    // stand-in: URLs this view gave the client to download
    public List<String> getDownloadUrls() {
        return downloadUrls;
    }

    // stand-in: notifications, messages and confirm texts shown on this view, in order
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(e);
        }
        if (!e.isCancel()) {
            SessionManager.getCurrent().remove(parameter.getPageId());
        }
    }

    @Override
    public void download(String url) {
        log.info("download " + url);
        downloadUrls.add(url);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return values::get;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(parameter.getParentPageId());
    }

    @Override
    public <T> T getService(Class<T> cls) {
        if (cls == IFormController.class) {
            IFormController controller = () -> plugins.forEach(p -> p.registerListener(new EventObject(this)));
            return cls.cast(controller);
        }
        return cls.isInstance(this) ? cls.cast(this) : null;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // actions take effect at once in memory; nothing to flush
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.setEnable(enable);
            }
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.setVisible(visible);
            }
        }
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, null, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, Object confirmType, ConfirmCallBackListener listener, Map<Integer, String> btnNameMap) {
        show("confirm", msg);
        confirms.put(listener.getCallBackId(), listener);
    }

    @Override
    public void showErrorNotification(String msg) {
        show("error", msg);
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentPageId(parameter.getPageId());
        shownForms.add(p);
        open(p);
    }

    @Override
    public void showMessage(String msg) {
        show("message", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        show("success", msg);
    }

    @Override
    public void showTipNotification(String msg) {
        show("tip", msg);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // client-side styling only
    }

    private void show(String kind, String msg) {
        log.info(parameter.getFormId() + " " + kind + ": " + msg);
        messages.add(msg);
    }
}
