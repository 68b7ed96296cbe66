// Stand-in for the host platform (kd.bos): plug-in proxy of a list page (service FormViewPluginProxy of ListView).
package kd.bos.list.plugin;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.plugin.FormViewPluginProxy;

public class AbstractListViewPluginProxy extends FormViewPluginProxy {

    public void fireBeforeDesensitive(SensitiveArgs args) {
        // 列表页替身不挂列表插件：脱敏参数保持调用方给的默认值
    }
}
