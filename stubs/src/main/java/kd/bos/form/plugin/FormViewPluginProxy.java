// Stand-in for the host platform (kd.bos): the plug-in proxy service of a view (the list page's is AbstractListViewPluginProxy).
package kd.bos.form.plugin;

public class FormViewPluginProxy {
}
