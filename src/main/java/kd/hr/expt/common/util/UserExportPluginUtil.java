/*
 * Builds the ordered list of export plugin instances for a run and lets the loaded plugins react
 * to it. getHRExportPlugin fetches the default plugin class names for the given entities and has
 * initPlugin merge them with global, operation, list-supplied and template plugins. It then fires
 * afterLoadUserPlugin through UserExportPluginEngine and prints the result. initPlugin and
 * setPluginInstance share one list of class names, so a class appears at most once and the first
 * source that names it fixes its position. getListPlugin separately turns class names into plugin
 * instances.
 */
package kd.hr.expt.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.business.DefaultExportPluginService;
import kd.hr.expt.common.plugin.AfterLoadUserPluginEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 插件工具类
 */
public class UserExportPluginUtil {
    private static final Log logger = LogFactory.getLog(UserExportPluginUtil.class);

    /**
     * 获取已配置插件实例
     *
     * @param opPlugins
     * @param tplPlugins
     * @return
     */
    public static List<HRExportPlugin> getHRExportPlugin(String opPlugins, String tplPlugins,
                                                         List<HRExportPlugin> listPlugins,
                                                         String extParams,
                                                         ConcurrentHashMap<String, Object> customParams,
                                                         List<String> entitys) {
        List<String> defaultPlugins = DefaultExportPluginService.getDefaultPlugins(entitys);
        logger.info("getHRExportPlugin_entitys:{} defaultPlugins:{}", entitys, defaultPlugins);
        // 插件集合(对象集合)
        List<HRExportPlugin> userPluginInstances = initPlugin(HIESUtil.getGlobalPlugins(), defaultPlugins, opPlugins, tplPlugins, listPlugins, HRExportPlugin.class);
        if (CollectionUtils.isNotEmpty(userPluginInstances)) {
            // The event runs over a copy, while args is given the list that is returned. A plugin
            // changing that list through args therefore does not alter the list being iterated.
            List<HRExportPlugin> copyUserPluginInstances = userPluginInstances.stream().collect(Collectors.toList());
            AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(extParams, customParams);
            args.setUserPlugin(userPluginInstances);
            UserExportPluginEngine.fireUserPluginEvent(copyUserPluginInstances, "afterLoadUserPlugin", args);
        }

        MethodUtil.printPlugins(userPluginInstances);
        return userPluginInstances;
    }

    /**
     * Returns null, not an empty list, for null or empty input. Names whose instance is not an
     * HRExportPlugin are dropped, and instantiation errors are not caught here, unlike in
     * setPluginInstance.
     */
    public static List<HRExportPlugin> getListPlugin(List<String> plugins) {
        if (CollectionUtils.isEmpty(plugins))
            return null;
        List<HRExportPlugin> list = new ArrayList<>(plugins.size());
        plugins.forEach(classPath -> {
            Object instance = TypesContainer.createInstance(classPath);
            if (instance instanceof HRExportPlugin) {
                list.add((HRExportPlugin) instance);
            }
        });
        return list;
    }

    /**
     * 初始化插件
     */
    private static <T> List<T> initPlugin(String globalPlugins, List<String> defaultPlugins, String opPlugins, String tplPlugins, List<T> listPlugins, Class<T> cls) {
        // Sources are read in a fixed order: global, default, operation, list-supplied, then
        // template. The engine fires events in this list order, and a class named by two sources
        // keeps the earlier position.
        List<T> userPluginInstances = new LinkedList<>();
        List<String> userPluginClassList = new LinkedList<>();
        if (StringUtils.isNotEmpty(globalPlugins)) {
            JSONArray jsonArray = JSONObject.parseArray(globalPlugins);
            // Global and template settings are JSON arrays of objects, and only objects whose
            // Enabled is true contribute their ClassName.
            jsonArray.stream().map(obj -> (JSONObject) obj).filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                    .map(jsonObject -> jsonObject.getString("ClassName")).distinct().forEach(classPath ->
                    setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls)
            );
        }
        if (CollectionUtils.isNotEmpty(defaultPlugins)) {
            defaultPlugins.forEach(classPath ->
                    setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls)
            );
        }
        if (StringUtils.isNotEmpty(opPlugins)) {
            // Operation plugins are a comma-separated string split without trimming, so a name
            // with surrounding spaces counts as a different class path.
            Arrays.stream(opPlugins.split(",")).distinct().forEach(classPath ->
                    setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls)
            );
        }
        if (HRCollUtil.isNotEmpty(listPlugins)) {
            listPlugins.forEach(plugin -> {
                // Instances that are already built are deduplicated by canonical class name
                // against the same list the named sources use.
                String className = plugin.getClass().getCanonicalName();
                if (userPluginClassList.contains(className)) {
                    return;
                }
                userPluginClassList.add(className);
                userPluginInstances.add(plugin);
            });
        }
        if (StringUtils.isNotEmpty(tplPlugins)) {
            JSONArray jsonArray = JSONObject.parseArray(tplPlugins);
            jsonArray.stream().map(obj -> (JSONObject) obj).filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                    .map(jsonObject -> jsonObject.getString("ClassName")).distinct().forEach(classPath ->
                    setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls)
            );
        }
        return userPluginInstances;
    }

    /**
     * Records classPath before creating the instance, so a name that fails to load or is not an
     * HRExportPlugin is still marked as seen, and a later source cannot add it. Instances are
     * added only when cls has the simple name HRExportPlugin, compared ignoring case. Creation
     * errors are logged and swallowed, leaving the list without that plugin.
     */
    private static <T> void setPluginInstance(List<T> userPluginInstances, List<String> userPluginClassList, String classPath, Class<T> cls) {
        if (StringUtils.isEmpty(classPath))
            return;
        if (userPluginClassList.contains(classPath))
            return;
        userPluginClassList.add(classPath);
        try {
            Object instance = TypesContainer.createInstance(classPath);
            if (cls.getSimpleName().equalsIgnoreCase(HRExportPlugin.class.getSimpleName()) && instance instanceof HRExportPlugin) {
                userPluginInstances.add((T) instance);
            }
        } catch (Throwable ex) {
            logger.error("setPluginInstances {} createInstance error.", classPath, ex);
        }

    }
}
