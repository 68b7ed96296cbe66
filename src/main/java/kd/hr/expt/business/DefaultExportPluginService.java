/*
 * Builds the list of export plugin class names to load for a list of entity ids. A first pass adds
 * the history-model plugin name once for each entity that HIESUtil says needs it. A second pass
 * does the same for the filter plugin, checking each entity against the fixed id list. Names are
 * not de-duplicated, so two matching entities add the same name twice. Every history-model entry
 * comes before every filter-plugin entry.
 */
package kd.hr.expt.business;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.hies.common.util.HIESUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DefaultExportPluginService {
    /**
     * 加载历史模型动态插件
     */
    private static String[] hismodelPlugins = {"kd.hr.hies.formplugin.HisModelComHRExptPlugin"};
    /**
     * 加载过滤是独立组织插件
     */
    private static final String[] odcFilterPlugins = {"kd.hr.hies.formplugin.odc.filter.OdcFilterExportPlugin"};
    /**
     * 需要添加是否含独立组织插件的实体id
     */
    private static final String[] odcFilterEntityIds = {"haos_adminorghr", "hbpm_positionhr", "hbpm_stposition", "hbjm_jobgradehr", "hbjm_joblevelhr", "hbjm_jobhr"};

    public static List<String> getDefaultPlugins(List<String> entitys) {
        List<String> list = new LinkedList<>();
        // Null or empty input returns the empty list before HIESUtil is called.
        if (CollectionUtils.isEmpty(entitys)) {
            return list;
        }
        for (String entity : entitys) {
            if (HIESUtil.needLoadHisModelPlugin(entity)) {
                list.addAll(Arrays.stream(hismodelPlugins).collect(Collectors.toList()));
            }
        }
        for (String entity : entitys) {
            // The id array is wrapped again on each iteration, and HIESUtil decides membership
            // against it.
            if (HIESUtil.needLoadOdcFilterPlugin(entity, Arrays.asList(odcFilterEntityIds))) {
                list.addAll(Arrays.stream(odcFilterPlugins).collect(Collectors.toList()));
            }
        }
        return list;
    }
}
