// Stand-in for the host platform (kd.bos): a UI control with a key; clicks go to the plug-ins listening to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {
    private String key;
    private boolean visible = true;
    private boolean enable = true;
    private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();

    public Control() {
    }

    // stand-in: control with its key
    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    // stand-in: state set by IFormView.setVisible / setEnable
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    // stand-in: AbstractFormPlugin.addClickListeners registers here
    public void addClickListener(AbstractFormPlugin plugin) {
        if (!clickListeners.contains(plugin)) {
            clickListeners.add(plugin);
        }
    }

    // stand-in: the user clicks the control (FormView.click)
    public void click() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : new ArrayList<>(clickListeners)) {
            plugin.click(e);
        }
    }
}
