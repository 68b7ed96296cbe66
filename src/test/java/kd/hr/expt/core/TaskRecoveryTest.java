/*
 * Follows export tasks through their hies_taskinfo record: a finished run, a run a plugin aborts,
 * a submit with no free dispatcher thread, recovery of a waiting task, and recovery without a
 * saved page. setUp sets the dispatcher thread limit to one before login and data setup.
 * filteredList limits the list to salaries over 9000, and startExport clicks OK on the ByList
 * confirmation form and returns the last shown form's parameters. waitEnded reloads the task
 * record until its status is neither AFOOT nor WAITING, or until 300 polls pass.
 */
package kd.hr.expt.core;

import static kd.hr.expt.example.ExportExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.core.init.ExportTaskDispatcher;
import kd.hr.expt.mservice.ExportServiceImpl;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.Result;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 任务记录、线程不足时任务等待（900）、按保存的请求与页面恢复任务 */
class TaskRecoveryTest {

    /**
     * Has no overrides. It is passed as an operation plugin so its class name can be found in the
     * plugin run log.
     */
    public static class NamedPlugin implements HRExportPlugin {
    }

    /**
     * Throws during context init, and the failure test expects the task to end TERMINATED with
     * this message in the system error log.
     */
    public static class FailingPlugin implements HRExportPlugin {
        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            throw new KDBizException("plug-in broke");
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        // Sets a limit of one worker thread. The no-free-thread test reads the actual limit from
        // MCConfigConstant instead of assuming it.
        System.setProperty("hies.taskDispatcherMaxThread", "1");
        login(1L);
        registerEmployees();
    }

    /** 列表只显示薪资高于 9000 的员工（李四、王五） */
    static ListView filteredList() {
        // The filter is set on the list's show parameters, so an export by filter sees only the
        // two employees above 9000.
        ListView list = openList();
        ((ListShowParameter) list.getFormShowParameter()).setListFilterParameter(
                new ListFilterParameter(Collections.singletonList(new QFilter("salary", ">", 9000)), null));
        return list;
    }

    /** 确认界面点确定，返回进度界面参数（提交后其中有 taskPkId） */
    static FormShowParameter startExport(ListView list, String opPlugins) {
        FormShowParameter confirm = confirmParameter(list, "ByList");
        confirm.setCustomParam("exportType", "Filter");
        confirm.setCustomParam("opPlugins", opPlugins);
        list.showForm(confirm);
        ((FormView) SessionManager.getCurrent().getView(confirm.getPageId())).click("btnok");
        // After OK, the progress form is the last shown form, and its custom params carry
        // taskPkId.
        List<FormShowParameter> shown = list.getShownForms();
        return shown.get(shown.size() - 1);
    }

    static DynamicObject task(Object taskId) {
        return BusinessDataServiceHelper.loadSingle("hies_taskinfo", new QFilter[]{new QFilter("id", "=", taskId)});
    }

    static DynamicObject waitEnded(Object taskId) throws InterruptedException {
        // Polls every 100 ms up to 300 times, about 30 seconds. The final reload returns the
        // record even if the task never ended.
        for (int i = 0; i < 300 && "AFOOT,WAITING".contains(task(taskId).getString("status")); i++) {
            Thread.sleep(100);
        }
        return task(taskId);
    }

    @Test
    void finishedExportIsRecordedOnItsTask() throws Exception {
        ListView list = filteredList();
        FormShowParameter p = startExport(list, NamedPlugin.class.getName());
        FormView progress = waitProgress(list);
        // The filtered list holds two employees, so the total and success counts are both 2.
        DynamicObject task = waitEnded(p.getCustomParam("taskPkId"));
        assertEquals("FINISHED", task.getString("status"));
        assertEquals("SUCCESS", task.getString("result"));
        assertEquals(2, task.getInt("totalamount"));
        assertEquals(2, task.getInt("sucamount"));
        assertEquals(0, task.getInt("failamount"));
        assertTrue(task.getInt("totalcost") >= 0);
        File file = new File(URI.create(progress.getDownloadUrls().get(0)));
        // The stored path is made absolute before it is compared with the file from the progress
        // form's URI.
        assertEquals(file, new File(task.getString("downloadfileurl")).getAbsoluteFile());
        assertTrue(task.getString("performancelog").contains("\"performance\""));
        assertEquals("[]", task.getString("systemerrlog"));
        assertTrue(task.getString("pluginrunlog").contains(NamedPlugin.class.getName()));
    }

    @Test
    void failedExportIsRecordedTerminatedWithItsError() throws Exception {
        ListView list = filteredList();
        FormShowParameter p = startExport(list, FailingPlugin.class.getName());
        DynamicObject task = waitEnded(p.getCustomParam("taskPkId"));
        assertEquals("TERMINATED", task.getString("status"));
        assertTrue(task.getString("systemerrlog").contains("plug-in broke"));
        FormView progress = (FormView) SessionManager.getCurrent().getView(p.getPageId());
        // The progress form is polled by hand, up to 50 times at 100 ms, until it shows a message.
        // That message must carry the trace id kept in the form's page cache.
        for (int i = 0; i < 50 && progress.getMessages().isEmpty(); i++) {
            Thread.sleep(100);
            progress.pollProgress();
        }
        String traceId = progress.getPageCache().get("taskTraceId");
        assertTrue(progress.getMessages().stream().anyMatch(m -> m.contains("traceId:" + traceId)));
        assertTrue(progress.getDownloadUrls().isEmpty());
    }

    @Test
    void taskWithoutFreeThreadAnswers900AndWaits() throws Exception {
        ListView list = filteredList();
        FormShowParameter p = startExport(list, null);
        // The progress form's custom params, including taskPkId, are reused as the request for a
        // second submit.
        Map<String, Object> request = new HashMap<>(p.getCustomParams());
        Semaphore threads = ExportTaskDispatcher.getInstance().getChildThreadSemaphore();
        int max = MCConfigConstant.getTaskDispatcherMaxThread();
        // Takes every permit of the dispatcher semaphore so the submit finds no free thread. The
        // finally block gives them back even if the submit throws, so later tests can run tasks.
        threads.acquire(max);
        Result result;
        try {
            result = new ExportServiceImpl().submitNewTask(request);
        } finally {
            threads.release(max);
        }
        assertFalse(result.isSuccess());
        assertEquals("900", result.getCode());
        assertEquals("导出任务后台正在运行，完成后，可在监控中心查看进度。", result.getMsg());
        // The result data is the task id, and the waiting task keeps its page JSON in extparam for
        // recovery.
        DynamicObject task = task(result.getData());
        assertEquals("waiting", task.getString("schedulestatus"));
        assertTrue(task.getString("extparam").contains("pageJson"));
    }

    @Test
    void recoveryRerunsWaitingTaskOnRebuiltPage() throws Exception {
        ListView list = filteredList();
        // The property is set only around the submit and cleared in finally. The test then expects
        // recoveryTask to run this task.
        System.setProperty("hies.debugOffLineTask", "true");
        FormShowParameter p;
        try {
            p = startExport(list, null);
        } finally {
            System.clearProperty("hies.debugOffLineTask");
        }
        Object taskId = p.getCustomParam("taskPkId");
        // The list is closed before recovery. The later assertNull shows that no view exists under
        // the old page id.
        list.close();
        assertTrue(new ExportServiceImpl().recoveryTask((Long) taskId).isSuccess());
        DynamicObject task = waitEnded(taskId);
        assertEquals("started", task.getString("schedulestatus"));
        assertEquals("FINISHED", task.getString("status"));
        assertNull(SessionManager.getCurrent().getView(list.getFormShowParameter().getPageId()));
        // The file has the caption row plus the two filtered employees, with the name in column 2.
        List<List<String>> rows = readRows(new File(task.getString("downloadfileurl")));
        assertEquals(3, rows.size());
        assertEquals("李四", rows.get(1).get(2));
        assertEquals("王五", rows.get(2).get(2));
    }

    @Test
    void recoveryWithoutSavedPageFails() throws Exception {
        ListView list = filteredList();
        FormShowParameter p = startExport(list, null);
        Long taskId = (Long) p.getCustomParam("taskPkId");
        waitEnded(taskId);
        // This task has already finished, so recovery fails. The record shows result FAIL,
        // schedule status finished and one retry.
        assertFalse(new ExportServiceImpl().recoveryTask(taskId).isSuccess());
        DynamicObject task = task(taskId);
        assertEquals("FAIL", task.getString("result"));
        assertEquals("finished", task.getString("schedulestatus"));
        assertEquals(1, task.getInt("retrynum"));
    }
}
