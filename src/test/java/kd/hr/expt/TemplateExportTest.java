/*
 * Tests export by template against the example employee entity and a bill entity with one entry
 * collection that setUp builds here. setUp logs in, grants export permission on the order entity,
 * registers its metadata and saves two orders. template() saves template records whose field rows
 * hang under an entity node. confirm() drives a list's confirmation form, and export() then waits
 * for the progress form and reads the downloaded workbook. The system parameter that
 * autoFillParent saves is shared state, so the test that changes it sets it back to false before
 * it ends.
 */
package kd.hr.expt;

import static kd.hr.expt.example.ExportExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.business.TemplateServiceHelper;
import kd.hr.hies.common.constant.HIESEntities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 按模板导出：单实体（SE）、单据头及分录同一工作簿（MESS），引入/导出模板，确认界面的模板选择 */
class TemplateExportTest {
    /**
     * Form id of the bill registered in setUp. It is also used as the entity of the order
     * templates and as formId on the confirmation form.
     */
    static final String ORDER = "t1_order";

    /**
     * Login comes first because the permission grant and the saves below run as that user. The
     * entity type is registered in the cache before any DynamicObject of it is created.
     */
    @BeforeAll
    static void setUp() throws Exception {
        login(1L);
        registerEmployees();
        ImportPermissionService.grant(1L, ORDER, EXPORT_PERM_ITEM);
        BillEntityType order = new BillEntityType(ORDER);
        order.setAppId("demo");
        order.setDisplayName(new LocaleString("订单"));
        field(order, new TextProp(), "billno", "单号");
        EntryType entry = new EntryType("entryentity");
        field(entry, new TextProp(), "product", "产品");
        // Scale 0 keeps quantities whole, and the import template test expects them written as
        // "2", "5" and "1".
        field(entry, new DecimalProp(), "qty", "数量").setScale(0);
        field(order, new EntryProp("entryentity", entry), "entryentity", "明细");
        EntityMetadataCache.register(order);
        // Each array is a bill number followed by product/quantity pairs, read by the inner loop
        // from index 1 in steps of two: D01 gets two entry rows and D02 gets one.
        for (String[] o : new String[][]{{"D01", "笔", "2", "纸", "5"}, {"D02", "墨", "1"}}) {
            DynamicObject bill = new DynamicObject(order);
            bill.set("billno", o[0]);
            for (int i = 1; i < o.length; i += 2) {
                DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
                row.set("product", o[i]);
                // The quantity is built from its string so the decimal is exact before the save.
                row.set("qty", new BigDecimal(o[i + 1]));
            }
            BusinessDataServiceHelper.save(bill);
        }
    }

    /** 保存模板：实体节点在前，字段行挂在实体节点下 */
    static long template(String entity, String tmpltype, String entitytype, String... fields) {
        DynamicObject tpl = new DynamicObject(EntityMetadataCache.getDataEntityType(HIESEntities.TEMPLATE));
        tpl.set("number", entity + tmpltype + entitytype + fields.length);
        tpl.set("name", "模板" + fields.length);
        tpl.set("entity", HIESEntities.entityRef(entity));
        tpl.set("tmpltype", tmpltype);
        tpl.set("entitytype", entitytype);
        tpl.set("source", "normal");
        tpl.set("enable", "1");
        // The first tree row is the entity node itself, with fieldnumber and childentity both set
        // to the entity id.
        DynamicObject node = tpl.getDynamicObjectCollection("tpltreeentryentity").addNew();
        node.set("fieldnumber", entity);
        node.set("childentity", entity);
        for (String f : fields) {
            DynamicObject row = tpl.getDynamicObjectCollection("tpltreeentryentity").addNew();
            row.set("fieldnumber", f);
            row.set("childentity", entity);
            row.set("isimport", true);
            row.set("iscondgetdata", true);
        }
        BusinessDataServiceHelper.save(tpl);
        // pid needs the node's primary key, which exists only after the first save, so the
        // template is saved twice. The node gets pid 0 as the root, and every field row points at
        // the node.
        tpl.getDynamicObjectCollection("tpltreeentryentity").forEach(r -> r.set("pid", r == node ? 0L : node.getPkValue()));
        BusinessDataServiceHelper.save(tpl);
        return tpl.getLong("id");
    }

    /** 列表打开按模板导出的确认界面并点确定，返回列表 */
    static ListView confirm(String entity, String tmpltype) {
        ListView list = openList();
        // For an entity other than the example list's, a second list is opened and given the
        // original list's app, permission and operation-name cache entries. This keeps the same
        // context on the confirmation form, with only BillFormId switched to the target entity.
        if (!ENTITY.equals(entity)) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(entity);
            ListView other = (ListView) FormView.open(lp);
            for (String key : Arrays.asList("ServiceAppId", "CheckRightAppId", "PermissionItemId", "OperateName")) {
                other.getPageCache().put(key, list.getPageCache().get(key));
            }
            other.getPageCache().put("BillFormId", entity);
            list = other;
        }
        // The operation category follows the template type: "EXPT" gives EXPORT_BY_EXPTTPL, and
        // any other value gives EXPORT_BY_IMPTTPL.
        FormShowParameter p = confirmParameter(list, "Tpl");
        p.setCustomParam("formId", entity);
        p.setCustomParam("tmpltype", tmpltype);
        p.setCustomParam("exportType", "Filter");
        p.setCustomParam("OprCategory", "EXPT".equals(tmpltype) ? "EXPORT_BY_EXPTTPL" : "EXPORT_BY_IMPTTPL");
        list.showForm(p);
        ((FormView) SessionManager.getCurrent().getView(p.getPageId())).click("btnok");
        return list;
    }

    /**
     * The first download URL is a file URI, which is turned into a File for readRows.
     */
    static List<List<String>> export(String entity, String tmpltype) throws Exception {
        FormView progress = waitProgress(confirm(entity, tmpltype));
        return readRows(new File(URI.create(progress.getDownloadUrls().get(0))));
    }

    /**
     * Changes the option on the first loaded system parameter record and saves it at once, so the
     * value holds for every export until it is set again.
     */
    static void autoFillParent(boolean fill) {
        DynamicObject param = BusinessDataServiceHelper.loadAll(HIESEntities.SYS_PARAM, null, null).get(0);
        param.set("isexptautofillpentry", fill);
        BusinessDataServiceHelper.save(param);
    }

    /** 唯一的导出模板直接进入进度界面：一行表头（模板字段名称），每条记录一行，基础资料取名称，无值的上级id为空 */
    @Test
    void singleEntityByExportTemplate() throws Exception {
        // A single enabled EXPT template for the employee entity with five fields. With only one
        // template, the test expects no selection list.
        template(ENTITY, "EXPT", "SE", "number", "name", "salary", "org", "pid");
        List<List<String>> rows = export(ENTITY, "EXPT");
        // Salaries come out formatted with thousands separators and two decimals, for example
        // 8,000.50.
        assertEquals(Arrays.asList(Arrays.asList("工号", "姓名", "薪资", "组织", "pid"), Arrays.asList("E001", "张三", "8,000.50", "总部", ""),
                Arrays.asList("E002", "李四", "9,500.00", "总部", ""), Arrays.asList("E003", "王五", "12,000.25", "总部", "")), rows);

        // 按所选行导出：所选的一行在导出前被删除，其余所选行照常导出
        DynamicObject gone = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        BusinessDataServiceHelper.save(gone);
        ListView list = openList();
        // Every stored id is selected, including the extra one, before the delete below, so the
        // export has to skip an id that no longer exists.
        list.select(BusinessDataServiceHelper.loadAll(ENTITY, null, null).stream().map(DynamicObject::getPkValue).toArray());
        BusinessDataServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "=", gone.getPkValue())});
        FormShowParameter p = confirmParameter(list, "Tpl");
        p.setCustomParam("tmpltype", "EXPT");
        p.setCustomParam("exportType", "Select");
        p.setCustomParam("OprCategory", "EXPORT_BY_EXPTTPL");
        list.showForm(p);
        ((FormView) SessionManager.getCurrent().getView(p.getPageId())).click("btnok");
        // The output must equal the filter export exactly, so the deleted record adds no row.
        assertEquals(rows, readRows(new File(URI.create(waitProgress(list).getDownloadUrls().get(0)))));
    }

    /** 引入模板：说明行、实体行、录入类型行、引入属性行、字段标识行、标题行；每个分录一行，头字段按系统参数填充 */
    @Test
    void headerWithEntriesByImportTemplate() throws Exception {
        // In this MESS template, billno is a header field, while product and qty come from the
        // entry.
        template(ORDER, "IMPT", "MESS", "billno", "product", "qty");
        // The export runs once with auto-fill off and once with it on. Only the header cell of
        // D01's second entry row changes: it is blank when off and repeats D01 when on.
        for (boolean fill : new boolean[]{false, true}) {
            autoFillParent(fill);
            List<List<String>> rows = export(ORDER, "IMPT");
            // Row 0 holds the instruction, row 1 the entity captions, row 2 the field types and
            // row 4 the field keys. Row 3 is not checked, and rows from index 5 are the caption
            // row and the data.
            assertEquals("填写说明：请从第7行开始填写数据，勿修改前面的表头行。", rows.get(0).get(0));
            assertEquals(Arrays.asList("订单(t1_order)", "明细(entryentity)"), rows.get(1));
            assertEquals(Arrays.asList("varchar", "varchar", "decimal"), rows.get(2));
            assertEquals(Arrays.asList("billno", "product", "qty"), rows.get(4));
            assertEquals(Arrays.asList(Arrays.asList("单号", "产品", "数量"), Arrays.asList("D01", "笔", "2"),
                    Arrays.asList(fill ? "D01" : "", "纸", "5"), Arrays.asList("D02", "墨", "1")), rows.subList(5, rows.size()));
        }
        // Restores the option so later exports see auto-fill off.
        autoFillParent(false);
    }

    /** 确认界面：无模板用全量模板直接导出；多个模板打开模板选择列表（引入/导出模板各自的列表），全是删除类型的模板时另列全量模板 */
    @Test
    void confirmChoosesTemplate() throws Exception {
        // No IMPT template exists yet for the employee entity, so the full template is used. The
        // expected nine rows are five header rows, the caption row and three data rows.
        List<List<String>> rows = export(ENTITY, "IMPT");
        assertEquals(Arrays.asList("number", "name", "salary", "birthday", "gender", "org"), rows.get(4));
        assertEquals(9, rows.size());

        // Two templates per entity and type make the confirmation form open a selection list. a
        // and b get distinct numbers only because their field counts differ.
        long a = template(ORDER, "EXPT", "MESS", "billno");
        long b = template(ORDER, "EXPT", "MESS", "billno", "product");
        long c = template(ENTITY, "IMPT", "SE", "number");
        long d = template(ENTITY, "IMPT", "SE", "number", "name");
        List<List<String>> orderRows = Arrays.asList(Arrays.asList("单号", "产品"), Arrays.asList("D01", "笔"), Arrays.asList("", "纸"), Arrays.asList("D02", "墨"));
        List<List<String>> employeeRows = Arrays.asList(Arrays.asList("工号", "姓名"), Arrays.asList("E001", "张三"),
                Arrays.asList("E002", "李四"), Arrays.asList("E003", "王五"));
        // Each case holds the entity, the template type, the expected selection form id, the two
        // template ids in id order, and the rows expected from the second template.
        for (Object[] t : new Object[][]{{ORDER, "EXPT", "hies_expttplselectbyexpt", a, b, orderRows},
                {ENTITY, "IMPT", "hies_expttplselectbyimpt", c, d, employeeRows}}) {
            ListView list = confirm((String) t[0], (String) t[1]);
            List<FormShowParameter> shown = list.getShownForms();
            // After confirm, the last shown form is the selection list opened by the confirmation
            // step.
            ListShowParameter select = (ListShowParameter) shown.get(shown.size() - 1);
            assertEquals(t[2], select.getFormId());
            assertEquals(Arrays.asList(t[3], t[4]), listed(select));
            // 未选模板确定只提示；选第二个模板确定后按该模板导出
            ListView selectView = (ListView) SessionManager.getCurrent().getView(select.getPageId());
            selectView.click("btnok");
            assertEquals(Arrays.asList("请选择模板。"), selectView.getMessages());
            // The last shown form is still the selection list, so OK without a selection started
            // no export.
            assertEquals(select, shown.get(shown.size() - 1));
            selectView.select(t[4]);
            selectView.click("btnok");
            rows = readRows(new File(URI.create(waitProgress(list).getDownloadUrls().get(0))));
            // Only the last four rows are compared, because the IMPT export puts header rows
            // before the caption row.
            assertEquals(t[5], rows.subList(rows.size() - 4, rows.size()));
        }

        // 全是删除类型的模板：选择列表只列出这些模板和全量模板
        List<DynamicObject> delTpls = BusinessDataServiceHelper.loadAll(HIESEntities.TEMPLATE, new QFilter[]{new QFilter("id", "in", Arrays.asList(a, b))}, "id");
        delTpls.forEach(tpl -> tpl.set("importtype", "delete"));
        delTpls.forEach(BusinessDataServiceHelper::save);
        List<FormShowParameter> shown = confirm(ORDER, "EXPT").getShownForms();
        // The full template is looked up with an empty second argument. It is expected last,
        // because listed() orders by id.
        Object full = TemplateServiceHelper.getFullTemplate(ORDER, "", "EXPT").getPkValue();
        assertEquals(Arrays.asList(a, b, full), listed((ListShowParameter) shown.get(shown.size() - 1)));
    }

    /** 选择列表按其过滤条件列出的模板 */
    @SuppressWarnings("unchecked")
    static List<Object> listed(ListShowParameter select) throws Exception {
        // Reads the selection list's filter through reflection: the getListFilterParameter getter,
        // then its qFilters field, both with access checks turned off. The matching templates are
        // loaded ordered by id, and their primary keys are returned.
        Method lfp = ListShowParameter.class.getDeclaredMethod("getListFilterParameter");
        lfp.setAccessible(true);
        Object lf = lfp.invoke(select);
        Field qf = lf.getClass().getDeclaredField("qFilters");
        qf.setAccessible(true);
        return BusinessDataServiceHelper.loadAll(HIESEntities.TEMPLATE, ((List<QFilter>) qf.get(lf)).toArray(new QFilter[0]), "id")
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
