/*
 * Drives the export progress form over 300 employee records. start opens a confirm page with the
 * Slow plugin, clicks OK and polls the progress view until its title counts out of 300, so each
 * test acts while the export is still running. The tests check the polled text and the final
 * download, the stop button and its dialog, closing a running export, and moving it to a
 * background task whose click handler and close callback are run by hand. Helpers look up session
 * views, read label text, reload the hies_taskinfo record until it reaches a status, and read the
 * first rows of a shown list.
 */
package kd.hr.expt.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.business.ExportTaskClick;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.example.ExportExample;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.util.MethodUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProgressFormTest {
    /**
     * Opened once in setUp and shared by all tests. Every confirm page is shown from it, so its
     * shown forms and messages build up across tests.
     */
    static ListView list;

    /** 每次导出一个实例：第一批即时返回，其后各批等第一批写入后再睡 delay 毫秒，让导出在操作时仍在运行 */
    public static class Slow implements HRExportPlugin {
        /**
         * Static so start can set it before the plugin is created by class name. Volatile so the
         * value written by the test thread is seen when the export queries run.
         */
        static volatile long delay;
        private final AtomicInteger calls = new AtomicInteger();
        private final CountDownLatch written = new CountDownLatch(1);

        @Override
        public void afterQueryData(AfterQueryDataEventArgs args) {
            try {
                // The first batch returns at once, because getAndIncrement yields 0. Each later
                // batch waits up to 30 s for the first write, then sleeps delay ms. With batches
                // of 100, the title stays at 100/300 for about delay ms. If the wait times out,
                // the sleep is skipped.
                if (calls.getAndIncrement() > 0 && written.await(30, TimeUnit.SECONDS)) {
                    Thread.sleep(delay);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void beforeWriteData(BeforeWriteDataEventArgs args) {
            written.countDown();
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        // With 300 records this gives three batches, which is why the first progress report reads
        // 100/300 and 33%.
        System.setProperty("orm.opt.in.threshold", "101"); // 每批 100 行以内
        ExportExample.login(1L);
        ExportExample.registerEmployees();
        // E4 to E300 adds 297 employees. With those from registerEmployees, the export counts 300,
        // as the titles assert.
        for (int i = 4; i <= 300; i++) {
            DynamicObject e = new DynamicObject(EntityMetadataCache.getDataEntityType(ExportExample.ENTITY));
            e.set("number", "E" + i);
            BusinessDataServiceHelper.save(e);
        }
        // An export task created by user 2, so the history checks can show that only records of
        // the logged-in creator (1) are listed.
        DynamicObject other = new DynamicObject(EntityMetadataCache.getDataEntityType("hies_taskinfo"));
        other.set("oprtype", "export");
        other.set("creator", 2L);
        BusinessDataServiceHelper.save(other);
        list = ExportExample.openList();
    }

    static FormView start(long delay) throws InterruptedException {
        Slow.delay = delay;
        FormShowParameter c = ExportExample.confirmParameter(list, "ByList");
        c.setCustomParam("exportType", "Filter");
        c.setCustomParam("listPlugins", Slow.class.getName());
        list.showForm(c);
        ((FormView) SessionManager.getCurrent().getView(c.getPageId())).click("btnok");
        // The progress page is the last form shown from the list after OK.
        FormView p = view(last(list.getShownForms()).getPageId());
        // Polls up to 100 times at 100 ms intervals (about 10 s) until the title reports a count
        // out of 300, meaning the first batch has been counted.
        for (int i = 0; i < 100 && !text(p, "maintitle").contains("/300"); i++) {
            Thread.sleep(100);
            p.pollProgress();
        }
        assertTrue(text(p, "maintitle").contains("/300"), "导出已在运行");
        return p;
    }

    static FormView view(String pageId) {
        return (FormView) SessionManager.getCurrent().getView(pageId);
    }

    /**
     * String.valueOf turns a null label text into "null", so contains and startsWith never get a
     * null.
     */
    static String text(FormView v, String key) {
        return String.valueOf(((Label) v.getControl(key)).getText());
    }

    static <T> T last(List<T> l) {
        return l.get(l.size() - 1);
    }

    static DynamicObject record(String taskId, String status) throws InterruptedException {
        DynamicObject t = null;
        // Reloads the task by id every 100 ms, up to 150 times (about 15 s), until its status
        // matches. The assert then fails on the last record loaded.
        for (int i = 0; i < 150 && (t == null || !status.equals(t.getString("status"))); i++) {
            Thread.sleep(100);
            t = BusinessDataServiceHelper.loadSingle("hies_taskinfo", new QFilter[]{new QFilter("id", "=", Long.valueOf(taskId))});
        }
        assertEquals(status, t.getString("status"));
        return t;
    }

    static List<DynamicObject> rows(FormShowParameter p) {
        // Reads the first 100 rows of the list control on the page opened by p.
        BillList l = view(p.getPageId()).getControl("billlistap");
        return l.queryBatchData(0, 100).getCollection();
    }

    @Test
    void pollsFollowTheExportThenTheFileDownloads() throws Exception {
        // A delay of 3000 ms holds the export at 100/300 while the running-state checks are made.
        FormView p = start(3000);
        // While the export runs, clicking the file name only gives a message and adds no download.
        p.click("exportfilename");
        assertEquals("文件正在生成，生成成功后将会自动下载。", last(p.getMessages()));
        for (int i = 0; i < 100 && !text(p, "remainingtime").startsWith("预计时长"); i++) {
            Thread.sleep(100);
            p.pollProgress();
        }
        assertTrue(text(p, "remainingtime").matches("预计时长： \\d+秒"), text(p, "remainingtime"));
        assertEquals("正在导出数据… (100/300)", text(p, "maintitle"));
        // 100 of 300 rows shows as 33%.
        assertEquals("33%", text(p, "progress"));

        ExportExample.waitProgress(list);
        assertEquals("导出成功，总计300条数据", text(p, "maintitle"));
        String url = p.getDownloadUrls().get(0);
        // The downloaded file reads back as 301 rows for the 300 records exported.
        assertEquals(301, ExportExample.readRows(new File(URI.create(url))).size());
        p.click("exportfilename");
        // After the export finishes, a second click on the file name downloads the same URL again.
        assertEquals(List.of(url, url), p.getDownloadUrls());
        p.click("showhistory");
        ListShowParameter h = (ListShowParameter) last(p.getShownForms());
        assertEquals("hies_taskinfo", h.getBillFormId());
        assertFalse(rows(h).isEmpty());
        // Every history row belongs to creator 1, so the task saved for user 2 in setUp is
        // filtered out.
        rows(h).forEach(r -> assertEquals(1L, r.getLong("creator")));
        p.click("close");
        // Closing after the export has finished removes the page without a dialog.
        assertNull(view(p.getFormShowParameter().getPageId()));
    }

    @Test
    void stopAsksThenTerminatesTheRunningExportOnce() throws Exception {
        FormView p = start(4000);
        // export_taskPKid in the page cache is the id of the hies_taskinfo record for this export.
        String page = p.getFormShowParameter().getPageId(), task = p.getPageCache().get("export_taskPKid");
        p.click("btncancel");
        // Answering No to the stop dialog leaves the page open and the export running.
        p.confirm("CLOSE_CONFIRMED_SUSPEND", MessageBoxResult.No);
        assertSame(p, view(page));
        p.click("btncancel");
        assertEquals("确认要终止导出任务？", last(p.getMessages()));
        p.confirm("CLOSE_CONFIRMED_SUSPEND", MessageBoxResult.Yes);
        // On Yes the notice goes to the parent list, because the progress page is closed.
        assertEquals("已通知系统终止导出。", last(list.getMessages()));
        assertNull(view(page));
        DynamicObject t = record(task, "TERMINATED");
        assertNotNull(t.get("inttime"));
        // Terminated before the sleeping later batches ran, so fewer than all 300 rows count as
        // succeeded.
        assertTrue(t.getInt("sucamount") < 300);
        // A second stop is refused, and the message is still recorded on the closed view.
        p.click("btncancel");
        assertEquals("任务已终止，无法多次终止。", last(p.getMessages()));
    }

    @Test
    void closingARunningExportAsksBetweenBackgroundAndStop() throws Exception {
        FormView p = start(4000);
        String page = p.getFormShowParameter().getPageId(), task = p.getPageCache().get("export_taskPKid");
        // Closing a running export keeps the page open and asks instead.
        p.close();
        assertSame(p, view(page));
        assertEquals("正在准备导出数据，确认终止吗？", last(p.getMessages()));
        // Cancel in this dialog stops the export, with the same notice and final status as a
        // confirmed stop.
        p.confirm("CLOSE_CONFIRMED_TOBACKGROUND_OR_SUSPEND", MessageBoxResult.Cancel);
        assertNull(view(page));
        assertEquals("已通知系统终止导出。", last(list.getMessages()));
        record(task, "TERMINATED");
    }

    @Test
    void toBackgroundCreatesTheTaskWhoseClickAndCallbackWork() throws Exception {
        FormView p = start(2000);
        String task = p.getPageCache().get("export_taskPKid");
        // The control key is spelled "tobackgroud" as the form defines it.
        p.click("tobackgroud");
        assertEquals("确认要把导出转为后台执行？", last(p.getMessages()));
        p.confirm("CLOSE_CONFIRMED_TOBACKGROUND", MessageBoxResult.Yes);
        assertNull(view(p.getFormShowParameter().getPageId()));
        // The background task info is cached in the "hies" app cache under a path built from the
        // task id, "export" and "ball". Its JSON data carries taskPkId, parentPageId and the class
        // names of the click handler and the close callback.
        TaskInfo ball = HRAppCache.get("hies").get(MethodUtil.getTaskCachePath(task, "export", "ball"), TaskInfo.class);
        JSONObject data = JSON.parseObject(ball.getData());
        assertEquals(task, data.getString("taskPkId"));

        // 任务中心点击后台任务：有父页面时在父页面打开，否则在主界面打开当前用户的记录
        FormView main = FormView.open(new FormShowParameter());
        ExportTaskClick click = (ExportTaskClick) TypesContainer.createInstance(data.getString("clickClassName"));
        JobFormInfo job = new JobFormInfo();
        job.setParentPageId(data.getString("parentPageId"));
        click.setJobFormInfo(job);
        click.setMainView(main);
        click.click(new ClickEventArgs(ball));
        // With a parent page id set, the click opens the task records from the list page. That
        // list includes this task, and every row has creator 1.
        List<DynamicObject> records = rows(last(list.getShownForms()));
        assertTrue(records.stream().anyMatch(r -> task.equals(String.valueOf(r.getPkValue()))));
        records.forEach(r -> assertEquals(1L, r.getLong("creator")));
        // Without job form info, the click opens the hies_taskinfo list on the main view instead.
        click.setJobFormInfo(null);
        click.click(new ClickEventArgs(ball));
        assertEquals("hies_taskinfo", ((ListShowParameter) last(main.getShownForms())).getBillFormId());

        // 任务结束后关闭回调下载文件
        record(task, "FINISHED");
        ICloseCallBack callBack = (ICloseCallBack) TypesContainer.createInstance(data.getString("closeCallBackClassName"));
        // The callback receives the serialized task info under "taskinfo" and downloads the file
        // on the main view.
        callBack.closedCallBack(new ClosedCallBackEvent(main, task,
                Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(ball))));
        assertEquals(301, ExportExample.readRows(new File(URI.create(main.getDownloadUrls().get(0)))).size());
    }
}
