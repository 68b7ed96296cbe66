/*
 * Service entry points for export. Submitting and recovering tasks are passed to the
 * ExportTaskDispatcher singleton. runConfirmPlugin lets user export plugins rewrite the confirm
 * prompt before the export starts. It resolves plugins from operation plugin names, a
 * comma-separated list of list plugins and the form id, then fires beforeShowConfirmMessage on
 * them. It returns the possibly changed text, ext parameter, form id and query entity id in a map.
 */
package kd.hr.expt.mservice;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.common.util.UserExportPluginUtil;
import kd.hr.expt.core.init.ExportTaskDispatcher;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.hies.common.dto.Result;

public class ExportServiceImpl implements IExportService {
    private static Log log = LogFactory.getLog(ExportServiceImpl.class);

    @Override
    public Result submitNewTask(Map<String, Object> params) {
        Result result = new Result();
        try {
            result = ExportTaskDispatcher.getInstance().receivedNewTask(params);
        }catch (Throwable throwable){
            log.error(throwable);
            result.setSuccess(false);
            result.setMsg(throwable.getMessage());
            result.setCode("999");
        }

        return result;
    }

    @Override
    public Result recoveryTask(Long taskPkid) {
        // There is no exception handling here, unlike submitNewTask, so dispatcher failures reach
        // the caller.
        return ExportTaskDispatcher.getInstance().recoveryTask(taskPkid);
    }

    @Override
    public Result runConfirmPlugin(Map<String, Object> mapParam) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            String pageId = (String)mapParam.get("pageId");
            String opPlugins = (String)mapParam.get("opPlugins");
            String listPlugins = (String)mapParam.get("listPlugins");
            String[] splitPl = new String[0];
            // 表单id
            String formId = (String)mapParam.get("formId");
            // A blank or absent listPlugins leaves the array empty, so no list plugins are
            // resolved.
            if(StringUtils.isNotBlank(listPlugins)){
                splitPl = StringUtils.split(listPlugins, ",");
            }
            List<HRExportPlugin> hrExportPlugins = UserExportPluginUtil.getHRExportPlugin(opPlugins, null, UserExportPluginUtil.getListPlugin(Arrays.asList(splitPl)), null, null,Collections.singletonList(formId));
            // 构建参数
            BeforeShowConfirmMessageEventArgs args = new BeforeShowConfirmMessageEventArgs(null);
            args.setEntityNameDesc((String)mapParam.get("displayName"));
            args.setTips((String)mapParam.get("content"));
            args.setPageId(pageId);
            // Plugins may change the tips, description, ext params, form id and query entity id on
            // args; the map below reads them back after all plugins have run.
            UserExportPluginEngine.fireUserPluginEvent(hrExportPlugins, "beforeShowConfirmMessage", args);
            Map<String, String> data = Maps.newHashMapWithExpectedSize(2);
            data.put("content",args.getTips());
            data.put("displayName",args.getEntityNameDesc());
            data.put("extParam", args.getExtParams());
            data.put("formId", args.getFormId());
            data.put("queryEntityId", args.getQueryEntityId());
            result.setData(data);

        }catch (Exception e){
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }
}
