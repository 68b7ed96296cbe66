/*
 * Tests list export from start to finish on an employee entity built in setUp. It has text,
 * decimal, date, combo, basedata, boolean, masked, field-controlled, entry and multi-select
 * fields, and five saved rows. Each export opens the list with a filter, sort and hidden column,
 * clicks OK on the confirm form and waits for the progress form. It then checks the progress
 * texts, the merged header cells, the exported rows and the finished task record. One test reuses
 * TemplateExportTest helpers on the same entity to check per-row field rules in template export.
 */
package kd.hr.expt;

import static kd.hr.expt.example.ExportExample.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.example.ExportExample;
import kd.hr.hies.common.util.SensitiveFiledUtil;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 按列表导出：列表页 → 确认 → 进度 → 下载文件 */
public class ListExportTest {
    private static final String EMP = "t10_emp";
    /**
     * Primary keys of the saved rows in the order of the rows array: A1, A2, A3, X9, A0.
     */
    private static final long[] IDS = new long[5];

    @BeforeAll
    static void setUp() throws Exception {
        // User 10 is also the user granted export permission and bound by the bonus field rule
        // below.
        ExportExample.login(10L);
        ExportExample.registerEmployees();
        BillEntityType emp = new BillEntityType(EMP);
        emp.setAppId("demo");
        emp.setMainOrg("org");
        emp.setDisplayName(new LocaleString("人员"));
        field(emp, new TextProp(), "number", "工号");
        // Scale 2 shows 100.5 as "100.50" and 300 as "300.00" in the export.
        field(emp, new DecimalProp(), "salary", "薪资").setScale(2);
        field(emp, new DateProp(), "birthday", "生日");
        field(emp, new ComboProp(), "gender", "性别").setComboItems(Arrays.asList(
                new ValueMapItem("1", new LocaleString("男")), new ValueMapItem("2", new LocaleString("女"))));
        field(emp, new BasedataProp(), "org", "组织").setBaseEntityId("demo_org");
        field(emp, new BooleanProp(), "active", "在职");
        field(emp, new TextProp(), "idcard", "证件号");
        field(emp, new DecimalProp(), "bonus", "奖金").setScale(1);
        field(emp, new TextProp(), "remark", "备注");
        EntryType edu = new EntryType("edu");
        field(edu, new TextProp(), "school", "学校");
        field(edu, new DecimalProp(), "years", "年限").setScale(1);
        // The entry becomes a group header "教育经历" over two sub-columns, school and years, which
        // gives the J1:K1 merge checked in export.
        field(emp, new EntryProp("edu", edu), "edu", "教育经历");
        // 多选下拉：选项值 1 是 11 的一部分，只选 11 时不算选中 1
        field(emp, new MulComboProp(), "langs", "语言").setComboItems(Arrays.asList(
                new ValueMapItem("1", new LocaleString("中文")), new ValueMapItem("11", new LocaleString("英文"))));
        EntityMetadataCache.register(emp);
        DynamicObject hq = BusinessDataServiceHelper.loadAll("demo_org", null, null).get(0);
        ImportPermissionService.grant(10L, EMP, ExportExample.EXPORT_PERM_ITEM);
        // idcard is masked in the export, e.g. "11010099" appears as "1******9".
        SensitiveFiledUtil.addSensitiveFields(EMP, "idcard");
        // The field rule for user 10 in the hq org hides bonus on every row whose org is hq.
        SensitiveFiledUtil.addFieldControlRule(EMP, 10L, (Long) hq.getPkValue(), "bonus");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Columns per row: number, salary, birthday, gender code, active, school suffix, langs
        // value.
        String[][] rows = {{"A1", "100.5", "1990-01-02", "1", "true", "A", "1,11"}, {"A2", "300", "1991-03-04", "2", "false", "B", "11"},
            {"A3", "200.25", "1992-05-06", "1", "true", "C", "1"}, {"X9", "999", "1993-07-08", "2", "true", "D", "1"},
            {"A0", "50", "1994-09-10", "2", "true", "E", "11"}};
        for (int i = 0; i < rows.length; i++) {
            String[] r = rows[i];
            DynamicObject e = new DynamicObject(emp);
            e.set("number", r[0]);
            e.set("salary", new BigDecimal(r[1]));
            e.set("birthday", day.parse(r[2]));
            e.set("gender", r[3]);
            // A0 无主组织：字段权限规则不按上一行的组织取
            e.set("org", "A0".equals(r[0]) ? null : hq.getPkValue());
            e.set("active", Boolean.valueOf(r[4]));
            // Example: i = 0 gives "11010099".
            e.set("idcard", "11010" + i + "99");
            e.set("bonus", new BigDecimal("7.25"));
            e.set("remark", "hidden");
            e.set("langs", r[6]);
            DynamicObject school = e.getDynamicObjectCollection("edu").addNew();
            school.set("school", "学校" + r[5]);
            // years is i + 3, so A1 exports "3.0", A2 "4.0" and A0 "7.0" at scale 1.
            school.set("years", new BigDecimal(i + 3));
            BusinessDataServiceHelper.save(e);
            IDS[i] = (Long) e.getPkValue();
        }
    }

    /** 列表：排除 X9，按薪资降序；隐藏“备注”列 */
    private static ListView openList() {
        // X9 is filtered out and rows are sorted by salary descending: A2 (300), A3 (200.25), A1
        // (100.5), A0 (50).
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(EMP);
        p.setListFilterParameter(new ListFilterParameter(
                Arrays.asList(new QFilter("number", "!=", "X9")), "salary desc"));
        ListView view = (ListView) FormView.open(p);
        IPageCache cache = view.getPageCache();
        // The export reads the entity, app and permission item from these page-cache keys.
        cache.put("BillFormId", EMP);
        cache.put("CheckRightAppId", "demo");
        cache.put("PermissionItemId", ExportExample.EXPORT_PERM_ITEM);
        // A hidden column is left out of the export, which is why no 备注 header appears.
        view.setVisible(false, "remark");
        return view;
    }

    /**
     * Runs one export of the given type and returns every sheet row, including the two header
     * rows.
     */
    private static List<List<String>> export(ListView list, String exportType) throws Exception {
        FormShowParameter confirm = ExportExample.confirmParameter(list, "ByList");
        confirm.setCustomParam("formId", EMP);
        confirm.setCustomParam("entityname", "人员");
        confirm.setCustomParam("exportType", exportType);
        list.showForm(confirm);
        ((FormView) SessionManager.getCurrent().getView(confirm.getPageId())).click("btnok");
        FormView progress = ExportExample.waitProgress(list);
        assertEquals(1, progress.getDownloadUrls().size());
        assertEquals(100, ((ProgressBar) progress.getControl("progressbarap")).getProgress());
        // The title reads "导出成功，总计N条数据", where N is the number of exported rows minus the two
        // header rows.
        String total = ((Label) progress.getControl("maintitle")).getText();
        assertTrue(((Label) progress.getControl("remainingtime")).getText().startsWith("共耗时"));
        File file = new File(URI.create(progress.getDownloadUrls().get(0)));
        try (Workbook wb = WorkbookFactory.create(file)) {
            // 分录分组横向合并，其余列纵向合并两行表头
            assertTrue(wb.getSheetAt(0).getMergedRegions().stream().map(CellRangeAddress::formatAsString)
                    .collect(Collectors.toSet()).containsAll(Arrays.asList("J1:K1", "A1:A2", "I1:I2")));
        }
        List<List<String>> rows = ExportExample.readRows(file);
        assertEquals("导出成功，总计" + (rows.size() - 2) + "条数据", total);
        // 任务记录：已完成且成功
        QFilter[] byId = {new QFilter("id", "=", Long.parseLong(progress.getPageCache().get("export_taskPKid")))};
        DynamicObject task = BusinessDataServiceHelper.loadSingle("hies_taskinfo", byId);
        // Polls the task record up to 50 times at 100 ms, about 5 seconds, until its status is
        // FINISHED.
        for (int i = 0; i < 50 && !"FINISHED".equals(task.getString("status")); i++) {
            Thread.sleep(100);
            task = BusinessDataServiceHelper.loadSingle("hies_taskinfo", byId);
        }
        assertEquals("SUCCESS", task.getString("result"));
        // The success count equals the number of data rows, with no header rows counted.
        assertEquals(rows.size() - 2, task.getInt("sucamount"));
        return rows;
    }

    /** 按模板导出：无主组织的行不沿用上一行组织的字段权限 */
    @Test
    void templateExportAppliesEachRowsOwnOrgRules() throws Exception {
        // The SE template exports number and bonus; A0 has no org, so the hq rule does not hide
        // its bonus, and 7.25 shows as "7.3".
        TemplateExportTest.template(EMP, "EXPT", "SE", "number", "bonus");
        List<List<String>> rows = TemplateExportTest.export(EMP, "EXPT");
        assertEquals(Arrays.asList("A0", "7.3"), rows.get(rows.size() - 1));
    }

    @Test
    void exportsFilteredAndSelectedRowsAsTheListShowsThem() throws Exception {
        // The blank header after 教育经历 is the second cell of its merged group header.
        List<String> top = Arrays.asList("序号", "工号", "薪资", "生日", "性别", "组织", "在职", "证件号", "奖金", "教育经历", "", "语言");
        List<String> sub = Arrays.asList("序号", "工号", "薪资", "生日", "性别", "组织", "在职", "证件号", "奖金", "学校", "年限", "语言");
        List<List<String>> rows = export(openList(), "Filter");
        assertEquals(top, rows.get(0));
        assertEquals(sub, rows.get(1));
        // Gender shows combo labels, active false shows as empty and true as "√", bonus is blank
        // for hq rows, and A0 has no org name.
        assertEquals(Arrays.asList(
                Arrays.asList("1", "A2", "300.00", "1991-03-04", "女", "总部", "", "1******9", "", "学校B", "4.0", "英文"),
                Arrays.asList("2", "A3", "200.25", "1992-05-06", "男", "总部", "√", "1******9", "", "学校C", "5.0", "中文"),
                Arrays.asList("3", "A1", "100.50", "1990-01-02", "男", "总部", "√", "1******9", "", "学校A", "3.0", "中文 英文"),
                Arrays.asList("4", "A0", "50.00", "1994-09-10", "女", "", "√", "1******9", "7.3", "学校E", "7.0", "英文")),
                rows.subList(2, rows.size()));

        ListView list = openList();
        // This selects A1 and A2; the export follows the list order, so A2 comes before A1.
        list.select(IDS[0], IDS[1]);
        // 同一单据重复选中只导出一次
        list.<BillList>getControl("billlistap").getSelectedRows().add(new ListSelectedRow(IDS[0]));
        rows = export(list, "Select");
        assertEquals(Arrays.asList("A2", "A1"), Arrays.asList(rows.get(2).get(1), rows.get(3).get(1)));
        // Two header rows plus two data rows: the duplicate selection of A1 produced no extra row.
        assertEquals(4, rows.size());
    }
}
