/*
 * Runs a progress window for one export job, from submitting the task until it finishes or is
 * dropped. After data binding it starts the progress bar, submits the task through a dispatched
 * export service and keeps the returned task id in the page cache. Each progress-bar tick reads
 * the task's "result" and "processing" entries from the "hies" HR app cache, updating the bar and
 * labels until a result appears and the file is downloaded. Closing is gated by page-cache flags
 * (started, finished, suspending) and the instance flag canClose. An unfinished close asks the
 * user to move the job to the background or terminate it, and the answer returns through
 * confirmCallBack keyed by callback id.
 */
package kd.hr.expt.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.expt.business.ExportCallBack;
import kd.hr.expt.business.ExportProgressHelper;
import kd.hr.expt.business.ExportTaskClick;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 导出进度条窗口
 *
 */
public class HRExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private final static Log log = LogFactory.getLog(HRExportProgressPlugin.class);
    /**
     * 业务插件缓存
     */
    public static final String CACHEKEY_JOBFORMINFO = "export_jobforminfo";
    /**
     * 任务id
     */
    public static final String CACHEKEY_TASKID = "export_taskid";


    /**
     * 是否已启动缓存key
     */
    private static final String CACHEKEY_ISSTART = "isstart";
    /**
     * 是否已完成缓存key
     */
    private static final String CACHEKEY_ISFINISHED = "isfinished";

    /**
     * 转后台需要的actionid
     */
    private static final String BACKGROUND_ACTIONID = "background_actionid";

    /**
     * 进度条控件
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";

    /**
     * 关闭确认 转后台或终止
     */
    private static final String CONFIRMED_TOBACKGROUND_OR_SUSPEND = "CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND";

    /**
     * 终止导出确认
     */
    private static final String CONFIRMED_SUSPEND = "CLOSE_CONFIRMED_SUSPEND";

    /**
     * 转后台确认
     */
    private static final String CONFIRMED_TOBACKGROUND = "CLOSE_CONFIRMED_TOBACKGROUND";

    /**
     * 是否允许关闭
     */
    private boolean canClose = false;

    /**
     * Reads the flag under the per-entity, per-task key from getCurrentAppCacheKey in the page
     * cache; a missing or blank value counts as false, and parseBoolean gives true only for "true"
     * in any letter case.
     */
    private boolean isSuspending() {
        String suspending = getPageCache().get(getCurrentAppCacheKey());
        if(StringUtils.isBlank(suspending)){
            return false;
        }else{
            return Boolean.parseBoolean(suspending);
        }
    }

    /**
     * Page-cache values are strings, so a missing or blank entry means not started and anything
     * other than "true" (any case) also reads as false.
     */
    private boolean isStart() {
        String start = getPageCache().get(CACHEKEY_ISSTART);
        if(StringUtils.isBlank(start)){
            return false;
        }else{
            return Boolean.parseBoolean(start);
        }
    }

    /**
     * Stored as text because the page cache holds strings; isStart parses it back.
     */
    private void setStart(boolean start) {
        getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    /**
     * Same parsing rule as isStart; set only by complete, and it lets beforeClosed skip the
     * terminate prompt.
     */
    private boolean isFinished() {
        String finished = getPageCache().get(CACHEKEY_ISFINISHED);
        if(StringUtils.isBlank(finished)){
            return false;
        }else{
            return Boolean.parseBoolean(finished);
        }
    }

    private void setFinished(boolean finished) {
        getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    /**
     * Subscribing to the bar is what makes onProgress run on each tick while the bar is started;
     * the five control keys listed here are the cases handled in click.
     */
    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        final ProgressBar progressbar = this.getControl(HRExportProgressPlugin.KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        this.addClickListeners(new String[] { "btncancel", "tobackgroud", "close", "showhistory" ,"exportfilename"});
    }

    /**
     * The start flag is set before the task is submitted: if submission fails, startExportTask
     * calls closeForm, and beforeClosed would cancel that close while isStart were still false.
     */
    @Override
    public void afterBindData(final EventObject eventObject) {
        super.afterBindData(eventObject);
        this.initLabelText();
        this.startBar();
        this.setStart(true);
        this.startExportTask();
    }

    private void initLabelText() {
        final String exportFileName = (String) this.getFormShowParameter().getCustomParam("exportFileName");
        ExportProgressHelper.initText(this.getView(), exportFileName);
    }

    /**
     * Worked example: timeRemaining 125 gives minute 2 and second 5, so "2分5秒"; 120 gives only
     * "2分"; null or 0 leaves the text empty. The two counts are cast to String, so the cache must
     * hold them as strings. A null or 0 progress is shown as 1.
     */
    private void progressLabelText(final Map<String, Object> data) {
        String remainingTime = "";
        String curExecuteNum = "";
        String totalNum = "";
        if (MapUtils.isNotEmpty(data)) {
            //剩余时间（秒）
            final Integer timeRemaining = (Integer)data.get("timeRemaining");
            if (timeRemaining != null && timeRemaining > 0) {
                final int minute = timeRemaining / 60;
                final int second = timeRemaining % 60;
                final StringBuilder sb = new StringBuilder();
                if (minute > 0) {
                    sb.append(minute).append(ResManager.loadKDString("分", HiesExportRes.HRExportProgressPlugin_16.resId(), "hrmp-hies-export", new Object[0]));
                }
                if (second > 0) {
                    sb.append(second).append(ResManager.loadKDString("秒", HiesExportRes.HRExportProgressPlugin_17.resId(), "hrmp-hies-export", new Object[0]));
                }
                remainingTime = sb.toString();
            }
            curExecuteNum = (String) data.get("finishedBillCount");;
            totalNum = (String) data.get("totalBillCount");
            Integer progress = (Integer) data.get("progress");
            if(progress == null || progress == 0){ progress = 1; }

            ExportProgressHelper.progressText(this.getView(), curExecuteNum, totalNum, remainingTime, progress);
        }
    }

    /**
     * A missing total count or cost string falls back to the localized "unknown" text; the count
     * goes through String.valueOf, and a key present with a null value shows as "null".
     */
    private void completeLabelText(final Map<String, String> result) {
        final String unKnowMsg = ResManager.loadKDString("未知", HiesExportRes.HRExportProgressPlugin_2.resId(), "hrmp-hies-export", new Object[0]);
        final String totalNum = result.containsKey("totalBillCount") ? String.valueOf(result.get("totalBillCount")) : unKnowMsg;
        final String totalCostTime = result.containsKey("totalCostStr") ? result.get("totalCostStr") : unKnowMsg;
        ExportProgressHelper.completeText(this.getView(), totalNum, totalCostTime);
    }

    /**
     * 这里需要监听处理进度条数据
     */
    public void onProgress(final ProgressEvent progressEvent) {
        // 任务ID不为空，从缓存获取导出进度
        String taskId = getTaskPKId();
        // No task id yet means submitNewTask has not succeeded, so there is nothing to poll.
        if(StringUtils.isBlank(taskId)){
            return;
        }
        IHRAppCache cache = HRAppCache.get("hies");
        // A result entry means the task has ended, so it is checked before the processing entry; a
        // finished task completes even if stale processing data remains.
        Map<String, String> result = (Map<String, String>)cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.EXPORT, "result"), Map.class);

        try {
            if(result != null) {
                complete(result, progressEvent);
            }else{
                Map<String, Object> data = (Map<String, Object>)cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.EXPORT, "processing"), Map.class);
                // No processing data yet, so the bar keeps its current value until a later tick.
                if(data == null){
                    return;
                }
                // Running progress is held within 1..99, e.g. 100 becomes 99 and 0 becomes 1, so
                // the bar reaches 100 only inside complete. A null progress skips both the bar and
                // the labels.
                Integer progress = (Integer) data.get("progress");
                if(progress != null) {
                    if (progress >= 100){
                        progress = 99;
                    }else if(progress == 0){
                        progress = 1;
                    }
                    progressEvent.setProgress(progress);
                    progressLabelText(data);
                }
            }
        }catch(Exception e){
            // Any failure while reading the cache or completing is logged and shown as a
            // notification instead of propagating out of the tick.
            log.error(e);
            getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Three cases: if not started or suspending, the close is always cancelled; if the form is not
     * allowed to close, the task is unfinished and a task id exists, a confirm is shown and the
     * close is cancelled; otherwise the close proceeds, including when no task id exists yet.
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent beforeClosedEvent) {
        // 如果已开始导出且未后台且未完成，需做提醒
        if (!this.isStart() || this.isSuspending()) {
            beforeClosedEvent.setCancel(true);
            return;
        }
        if (!this.canClose && !this.isFinished()){
            if (StringUtils.isNotBlank(this.getTaskPKId())) {
                // Relabels the OK/Cancel buttons, keyed by MessageBoxResult value: Yes reads as
                // move to background, Cancel as terminate.
                final Map<Integer, String> btNameMap = new HashMap<Integer, String>(16);
                btNameMap.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("转入后台", HiesExportRes.HRExportProgressPlugin_3.resId(), "hrmp-hies-export", new Object[0]));
                btNameMap.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("终止", HiesExportRes.HRExportProgressPlugin_4.resId(), "hrmp-hies-export", new Object[0]));
                this.getView().showConfirm(ResManager.loadKDString("正在准备导出数据，确认终止吗？", HiesExportRes.HRExportProgressPlugin_5.resId(), "hrmp-hies-export", new Object[0]), "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener("CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND", this), btNameMap);
                // The bar is stopped while the dialog is open; both answers end in closeForm, so
                // it is not restarted.
                this.stopBar();
                beforeClosedEvent.setCancel(true);
            }
        }
    }

    /**
     * For the combined dialog raised in beforeClosed, any result other than Yes terminates the
     * export, including a dismissed box. The two single-purpose dialogs from click act only on
     * Yes.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId=messageBoxClosedEvent.getCallBackId();
        switch(callBackId){
            case CONFIRMED_TOBACKGROUND_OR_SUSPEND:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.toBackground();
                }
                else{
                    this.suspendExport();
                }
                break;
            case CONFIRMED_TOBACKGROUND:
                //转后台
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.toBackground();
                }
                break;
            case CONFIRMED_SUSPEND:
                //确认终止
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.suspendExport();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    private void startBar() {
        final ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        final ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    private void closeForm() {
        this.canClose = true;
        this.getView().close();
    }

    private void startExportTask() {
        // The trace id is kept so complete can cite it if the task reports a system termination.
        getPageCache().put("taskTraceId", RequestContext.get().getTraceId());

        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Map<String, Object> params = formShowParameter.getCustomParams();

        String serviceAppId = (String)formShowParameter.getCustomParam("ServiceAppId");
        //传入查询实体时，以查询实体所属应用作为服务应用
        String queryEntityId = (String) params.get("queryEntityId");
        // A query entity overrides the ServiceAppId custom param with the app that owns that
        // entity's metadata.
        if(StringUtils.isNotEmpty(queryEntityId)){
            final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(queryEntityId);
            serviceAppId = dataEntityType.getAppId();
        }

        String routeAppId = MethodUtil.getRouteAppId(serviceAppId);
        // These entries are added to the show parameter's custom-params map itself before it is
        // sent as the service argument, along with the caller's serialized request context.
        params.put("userStartTime", (new Date()).getTime());
        params.put("routeAppId",routeAppId);
        params.put("requestContext",SerializationUtils.toJsonString(RequestContext.get()));
        final Result result = (Result)DispatchServiceHelper.invokeService("kd.hr.expt.servicehelper", routeAppId,
                IExportService.class.getSimpleName(), "submitNewTask", new Object[] { params });
        // On success the result data becomes the task id that every cache lookup here depends on.
        // On failure the message is shown and the form closes, which beforeClosed allows because
        // the start flag is already set and closeForm sets canClose.
        if(result.isSuccess()){
            this.getPageCache().put("export_taskPKid", String.valueOf(result.getData()));
        }else{
            this.getView().showMessage(result.getMsg());
            stopBar();
            closeForm();
        }
    }

    /**
     * The finished flag is set first so that a close after this point no longer raises the
     * terminate prompt.
     */
    private void complete(final Map<String, String> result, final ProgressEvent progressEvent) {
        this.setFinished(true);
        downLoad(result);
        progressEvent.setProgress(100);
        this.completeLabelText(result);
        stopBar();
        // Clears the suspend key for this entity and task from the app cache of the entity's app.
        getCurrentAppCache().remove(this.getCurrentAppCacheKey());
        // The value is compared as the exact string "true"; any other value, or a missing one,
        // shows no error.
        if ("true".equals(result.get("sysTerminator"))) {
            final String tip = String.format(Locale.ROOT,
                    ResManager.loadKDString("任务处理异常！traceId:%s 请联系管理员。", "HRExportProgressPlugin_18", "hrmp-hies-export",
                            new Object[0]),
                    getPageCache().get("taskTraceId"));
            getView().showErrorNotification(tip);
        }
    }

    /**
     * A result whose file path is present but blank does nothing. A missing result or a result
     * without the key shows the "file is being generated" tip, which is what the manual download
     * button shows while the task runs.
     */
    private void downLoad(final Map<String, String> result) {
        if (result != null && result.containsKey("filePatch")) {
            String filePatch = result.get("filePatch");
            if (StringUtils.isNotBlank(filePatch)) {
                String url = ExcelUtil.getDownloadUrl(filePatch, this.getView().getEntityId(), "4730fc9f000004ae");
                this.getView().download(url);
            }
        }else{
            final String fileGenNotice = ResManager.loadKDString("文件正在生成，生成成功后将会自动下载。", HiesExportRes.HRExportProgressPlugin_11.resId(), "hrmp-hies-export", new Object[0]);
            this.getView().showTipNotification(fileGenNotice);
        }
    }

    /**
     * Uses the app that owns the entity named by the formId custom param, not the progress form's
     * own entity.
     */
    private IAppCache getCurrentAppCache() {
        return AppCache.get(EntityMetadataCache.<MainEntityType> getDataEntityType(this.getEntityNumber()).getAppId());
    }

    /**
     * Example: formId "hr_person" with task id "123" gives "EXPT_SUSPEND_hr_person_123"; before a
     * task id exists the key is just "EXPT_SUSPEND_hr_person".
     */
    private String getCurrentAppCacheKey() {
        // 根据任务id区分缓存
        final String taskIdSuffix = StringUtils.isNotBlank(this.getTaskPKId()) ? ("_" + this.getTaskPKId()) : "";
        return "EXPT_SUSPEND_" + this.getEntityNumber() + taskIdSuffix;
    }

    private void toBackground() {
        // The form closes first; closeForm sets canClose, so beforeClosed lets it through without
        // prompting again.
        closeForm();
        String taskPKId = getTaskPKId();

        if (!StringUtils.isBlank(taskPKId)) {
            String key = MethodUtil.getTaskCachePath(taskPKId, "export", "ball");
            IHRAppCache appCache = HRAppCache.get("hies");

            TaskInfo taskInfo = appCache.get(key, TaskInfo.class);
            Map<String, String> result = (Map<String, String>)appCache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.EXPORT, "result"), Map.class);
            // 尚未创建后台任务，且导出未完成
            if(taskInfo == null && result == null){
                final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Map<String, Object> params = formShowParameter.getCustomParams();

                Object filename = params.getOrDefault("exportFileName", "");
                IEGlobalTaskUtil.createNewGlobalTask("export", getView(), taskPKId, (String)filename, ExportTaskClick.class.getName(), ExportCallBack.class.getName());
            }
        }
    }

    /**
     * 获取任务记录ID
     */
    private String getTaskPKId() {
        // Null until submitNewTask succeeds; set only in startExportTask.
        return this.getPageCache().get("export_taskPKid");
    }

    /**
     * The "close" button goes straight to closeForm; canClose then lets the view close without the
     * terminate prompt even when the export is unfinished.
     */
    public void click(final EventObject evt) {
        final String controlKey = ((Control)evt.getSource()).getKey();
        final IFormView view = this.getView();
        switch(controlKey){
            case "btncancel":
                // 如果是处理中的导出任务，才能点击终止
                IHRAppCache cache = HRAppCache.get("hies");
                // A "stop" status in the task cache blocks a second termination request; any other
                // status, or none, asks for confirmation.
                String status = cache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.EXPORT, "status"), String.class);
                if("stop".equals(status)){
                    view.showTipNotification(ResManager.loadKDString("任务已终止，无法多次终止。", HiesExportRes.HRExportProgressPlugin_15.resId(), "hrmp-hies-export",
                            new Object[0]));
                }else {
                    view.showConfirm(ResManager.loadKDString("确认要终止导出任务？", HiesExportRes.HRExportProgressPlugin_9.resId(), "hrmp-hies-export", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED_SUSPEND", this));
                }
                break;
            case "tobackgroud":
                view.showConfirm(ResManager.loadKDString("确认要把导出转为后台执行？", HiesExportRes.HRExportProgressPlugin_10.resId(), "hrmp-hies-export", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED_TOBACKGROUND", this));
                break;
            case "close":
                this.closeForm();
                break;
            case "showhistory":
                TaskInfoHelper.showHistory(this.getView(), OprType.EXPORT.getValue());
                break;
            case "exportfilename":
                //文件正在生成，点击下载时，需要临时从任务缓存中获取是否有文件路径，有的话下载 即可
                IHRAppCache hrAppCache = HRAppCache.get("hies");
                // Lets the user fetch the file manually as soon as the result entry exists,
                // without waiting for the next progress tick.
                Map<String, String> result = (Map<String, String>)hrAppCache.get(MethodUtil.getTaskCachePath(getTaskPKId(), ImportCacheKeyType.EXPORT, "result"), Map.class);
                downLoad(result);
                break;
            default:
                break;
        }
    }

    private void suspendExport() {
        // 设置任务终止标志
        boolean terminatorFlag = TaskService.terminatorTask(getTaskPKId(), ImportCacheKeyType.EXPORT);
        IFormView parentView = getView().getParentView();
        if (terminatorFlag) {
            parentView.showSuccessNotification(ResManager.loadKDString("已通知系统终止导出。", HiesExportRes.HRExportProgressPlugin_12.resId(), "hrmp-hies-export", new Object[0]));
            suspendLog();
        }else {
            parentView.showTipNotification(ResManager.loadKDString("终止任务失败，请重试。若多次失败，请联系管理员。", HiesExportRes.HRExportProgressPlugin_13.resId(), "hrmp-hies-export", new Object[0]));
        }

        // Sends the parent view's pending actions, including the notice just added, along with
        // this response.
        this.getView().sendFormAction(parentView);

        // Setting the start flag keeps beforeClosed from cancelling this close, whatever state the
        // form was in.
        this.setStart(true);
        this.closeForm();
    }

    private void suspendLog() {
        // 暂不记录终止日志
    }

    private FormShowParameter getFormShowParameter() {
        return this.getView().getFormShowParameter();
    }

    /**
     * The entity number comes from the "formId" custom param; it drives both the suspend cache key
     * and the app cache lookup.
     */
    private String getEntityNumber() {
        return (String)this.getFormShowParameter().getCustomParam("formId");
    }
}
