/*
 * Tests the export confirmation form opened from an employee list. A list plugin, named in the
 * "listPlugins" custom parameter, can rewrite the prompt, the entity description, the target form
 * and the extra parameters before the form shows. Clicking OK must then open
 * "hies_exportdataprogress" with those values and close the confirm page. A second test opens
 * three confirm pages whose function right, data right or user export right fail, and checks that
 * OK leaves each one open with an error and opens nothing.
 */
package kd.hr.expt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.example.ExportExample;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 导出确认界面：插件改提示，确定打开进度界面；权限变更或无权限时报错且不打开界面 */
public class ConfirmFormTest {
    /**
     * A second bill entity, registered in setUp, so the plugin can point the export at a form that
     * resolves in the metadata cache.
     */
    private static final String OTHER = "t13_other";

    /** 列表插件：改提示、实体名称和表单 */
    public static class ChangeFormPlugin implements HRExportPlugin {
        @Override
        public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
            args.setTips("请确认引出%s？");
            args.setEntityNameDesc(args.getEntityNameDesc() + "档案");
            // Switching to a different form makes the progress form receive OTHER as "formId" and
            // "isCurrentList" as false.
            args.setFormId(OTHER);
            // Reaches the progress form as the custom parameter "extParam".
            args.setExtParams("ext-1");
        }
    }

    /** 列表插件：只改查询实体 */
    public static class QueryEntityPlugin implements HRExportPlugin {
        @Override
        public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
            // Only the query entity changes, yet the test still expects the page cache
            // "isCurrentList" to be "false".
            args.setQueryEntityId("t13_query");
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        // Logs in as user 1. The rights test later switches to user 99 and restores this login in
        // a finally block.
        ExportExample.login(1L);
        ExportExample.registerEmployees();
        // Registered under app "demo" with a display name so the form id set by ChangeFormPlugin
        // can be resolved.
        BillEntityType other = new BillEntityType(OTHER);
        other.setAppId("demo");
        other.setDisplayName(new LocaleString("其他"));
        EntityMetadataCache.register(other);
    }

    /**
     * Builds a "ByList" confirm parameter with export type "Filter" and lets the caller add
     * plugins or right flags. It then shows the form from the list and looks the view up in the
     * current session by page id.
     */
    private static FormView confirm(ListView list, Consumer<FormShowParameter> setup) {
        FormShowParameter p = ExportExample.confirmParameter(list, "ByList");
        p.setCustomParam("exportType", "Filter");
        setup.accept(p);
        list.showForm(p);
        return (FormView) SessionManager.getCurrent().getView(p.getPageId());
    }

    @Test
    void showsPluginMessageAndOpensProgressForChangedForm() {
        ListView list = ExportExample.openList();
        FormView view = confirm(list, p -> p.setCustomParam("listPlugins", ChangeFormPlugin.class.getName()));
        assertEquals("请确认引出员工档案？", ((Label) view.getControl("message")).getText());
        view.click("btnok");
        List<FormShowParameter> shown = list.getShownForms();
        // The progress form is the last form shown from the list.
        FormShowParameter progress = shown.get(shown.size() - 1);
        assertEquals("hies_exportdataprogress", progress.getFormId());
        assertEquals(OTHER, progress.getCustomParam("formId"));
        assertEquals(Boolean.FALSE, progress.getCustomParam("isCurrentList"));
        assertEquals("ext-1", progress.getCustomParam("extParam"));
        // After OK the confirm page is no longer registered in the session.
        assertNull(SessionManager.getCurrent().getView(view.getFormShowParameter().getPageId()));

        // 列表未传查询实体，插件只改查询实体：确认界面照常打开，不是当前列表
        FormView queryView = confirm(list, p -> p.setCustomParam("listPlugins", QueryEntityPlugin.class.getName()));
        assertEquals("false", queryView.getPageCache().get("isCurrentList"));
    }

    @Test
    void refusesChangedRightsAndUsersWithoutExportRight() {
        ListView list = ExportExample.openList();
        // Flags set before showing mark the function right (setCancelRight) or the data right
        // (setCancelDataRight) as changed after the page was opened.
        FormView cancelled = confirm(list, p -> p.setCancelRight(1));
        FormView dataCancelled = confirm(list, p -> p.setCancelDataRight(true));
        // Switches the thread's context to user 99, who lacks the export right on demo_employee.
        // All three OK clicks run under this user before the finally block restores user 1.
        RequestContext rc = new RequestContext();
        rc.setUserId("99");
        rc.setCurrUserId(99L);
        RequestContext.set(rc);
        FormView noRight;
        try {
            noRight = confirm(list, p -> { });
            for (FormView v : Arrays.asList(cancelled, dataCancelled, noRight)) {
                v.click("btnok");
                assertNotNull(SessionManager.getCurrent().getView(v.getFormShowParameter().getPageId()));
            }
        } finally {
            ExportExample.login(1L);
        }
        // Only the three confirm pages were shown, so no click opened a progress form.
        assertEquals(3, list.getShownForms().size());
        assertEquals(Arrays.asList("对不起，您的导出确认功能权限已发生变更，无法继续操作，请重新打开页面。"), cancelled.getMessages());
        assertEquals(Arrays.asList("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。"), dataCancelled.getMessages());
        assertEquals(Arrays.asList("无“demo_employee”的“引出”权限，请联系管理员。"), noRight.getMessages());
    }
}
