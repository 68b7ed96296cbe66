/*
 * Tests how export plugins from four sources change list and template exports. Global plugins are
 * read as JSON from the system parameter, operation and list plugins are passed as confirmation
 * form params, and template plugins are stored on the template. The nested plugins hook into
 * context init, key query, header, query-result and data-writing events. setUp registers two extra
 * entities, and export() drives the confirmation form, returning its message and the downloaded
 * file. The global setting persists in the system parameter, so each test sets it first.
 */
package kd.hr.expt.common.plugin;

import static kd.hr.expt.example.ExportExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.common.util.UserExportPluginUtil;
import kd.hr.expt.formplugin.plugindemo.DemoDynamicExportByTplPlugin;
import kd.hr.expt.formplugin.plugindemo.DemoExportByListPlugin;
import kd.hr.expt.formplugin.plugindemo.DemoExportByTplPlugin;
import kd.hr.hies.common.constant.HIESEntities;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 导出插件：全局、操作、列表、模板插件的加载与各事件对导出结果的影响，示例插件 */
class ExportPluginTest {
    /**
     * Package of the demo plugins. plugins() prefixes it to names without a dot, and tests prepend
     * it to operation and list plugin names.
     */
    static final String PKG = "kd.hr.expt.formplugin.plugindemo.";
    /**
     * Entity the confirmation plugin test switches to. Only this extra entity gets the export
     * permission in setUp.
     */
    static final String OTHER_LIST = "lc_importtest1";

    /** 全局插件：改文件名、串行、查询线程数，过滤主键，改表头标题与写入值 */
    public static class GlobalPlugin implements HRExportPlugin {
        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            // The file name becomes the prefix of the downloaded file, which both exports in the
            // first test check.
            args.setFileName("plugin_export");
            args.setSerialModel(true);
            args.setCusQueryMaxThread("2");
        }

        @Override
        public void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args) {
            // The filters are copied into a list so one more can be added. Dropping E002 leaves a
            // caption row plus two data rows in the exports.
            List<QFilter> filters = Arrays.stream(args.getqFilters()).collect(Collectors.toList());
            filters.add(new QFilter("number", "!=", "E002"));
            args.setqFilters(filters.toArray(new QFilter[0]));
        }

        @Override
        public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
            // Null captions are skipped, and only the entry keyed "name" gets a new caption.
            if (args.getFieldCaptions() != null) {
                args.getFieldCaptions().stream().filter(kv -> "name".equals(kv.key)).forEach(kv -> kv.value = "员工姓名");
            }
        }

        @Override
        public void beforeWriteData(BeforeWriteDataEventArgs args) {
            if (args.getListDataRows() != null) {
                // Overwrites the last value of every data row. With the seven list columns, that
                // is index 6, where the first test expects "plug".
                args.getListDataRows().forEach(row -> row.set(row.size() - 1, "plug"));
            }
        }
    }

    /** 查询后替换数据：只留李四 */
    public static class KeepLiSiPlugin implements HRExportPlugin {
        @Override
        public void afterQueryData(AfterQueryDataEventArgs args) {
            // Replaces the queried rows with only those whose name matches, so the list export
            // writes a single data row.
            args.setDataList(args.getDataList().stream().filter(row -> "李四".equals(row.getString("name"))).collect(Collectors.toList()));
        }
    }

    /**
     * For each array, element 0 is the entity id and each later element becomes one record, stored
     * in both number and enable. OTHER_LIST gets three records with enable 1, 1 and 0, and
     * hspm_empproexp gets two.
     */
    @BeforeAll
    static void setUp() throws Exception {
        login(1L);
        registerEmployees();
        ImportPermissionService.grant(1L, OTHER_LIST, EXPORT_PERM_ITEM);
        for (String[] e : new String[][]{{OTHER_LIST, "1", "1", "0"}, {"hspm_empproexp", "甲", "乙"}}) {
            BillEntityType type = new BillEntityType(e[0]);
            type.setAppId("demo");
            for (String f : new String[]{"number", "enable"}) {
                TextProp prop = new TextProp();
                prop.setName(f);
                type.addProperty(prop);
            }
            EntityMetadataCache.register(type);
            for (int i = 1; i < e.length; i++) {
                DynamicObject row = new DynamicObject(type);
                row.set("number", e[i]);
                row.set("enable", e[i]);
                BusinessDataServiceHelper.save(row);
            }
        }
    }

    /**
     * Stores the JSON in the plugin field of the single system parameter record. Passing null
     * stores null.
     */
    static void globalPlugins(String json) {
        DynamicObject sysParam = BusinessDataServiceHelper.loadSingle(HIESEntities.SYS_PARAM, (QFilter[]) null);
        sysParam.set("plugin", json);
        BusinessDataServiceHelper.save(sysParam);
    }

    /** 插件设置 JSON：类名前带 "-" 的为未启用 */
    static String plugins(String... classes) {
        // Names without a dot get PKG, and every "-" is removed. For example,
        // "-BeforeWriteDataPlugin" yields
        // [{"Enabled":false,"ClassName":"kd.hr.expt.formplugin.plugindemo.BeforeWriteDataPlugin"}].
        return Arrays.stream(classes).map(c -> "{\"Enabled\":" + !c.startsWith("-") + ",\"ClassName\":\""
                + (c.contains(".") ? "" : PKG) + c.replace("-", "") + "\"}").collect(Collectors.joining(",", "[", "]"));
    }

    /** 模板：实体节点在前，字段行挂在其下 */
    static void template(String entity, String plugin, String... fields) {
        DynamicObject tpl = new DynamicObject(EntityMetadataCache.getDataEntityType(HIESEntities.TEMPLATE));
        // The number is only the entity plus "_plugin", so one such template per entity is
        // assumed.
        tpl.set("number", entity + "_plugin");
        tpl.set("name", "插件模板");
        tpl.set("entity", HIESEntities.entityRef(entity));
        tpl.set("tmpltype", "EXPT");
        tpl.set("entitytype", "SE");
        tpl.set("source", "normal");
        tpl.set("enable", "1");
        tpl.set("plugin", plugin);
        DynamicObjectCollection tree = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // The first field passed becomes the root node, so callers pass the entity id first. Every
        // row gets the entity as childentity.
        for (String f : fields) {
            tree.addNew().set("fieldnumber", f);
            tree.get(tree.size() - 1).set("childentity", entity);
        }
        BusinessDataServiceHelper.save(tpl);
        // pid needs the root row's primary key, which exists after the first save. The root gets 0
        // and the other rows point at it.
        tree.forEach(r -> r.set("pid", r == tree.get(0) ? 0L : tree.get(0).getPkValue()));
        BusinessDataServiceHelper.save(tpl);
    }

    /** 确认界面（按过滤导出）点确定，等进度界面下载；返回确认信息和下载的文件 */
    static Object[] export(ListView list, String modle, String opPlugins, String listPlugins) throws Exception {
        FormShowParameter p = confirmParameter(list, modle);
        p.setCustomParam("formId", list.getBillFormId());
        p.setCustomParam("exportType", "Filter");
        p.setCustomParam("tmpltype", "EXPT");
        p.setCustomParam("OprCategory", "EXPORT_BY_EXPTTPL");
        p.setCustomParam("opPlugins", opPlugins);
        p.setCustomParam("listPlugins", listPlugins);
        list.showForm(p);
        FormView view = (FormView) SessionManager.getCurrent().getView(p.getPageId());
        // The message label is read while the confirmation form is still open, before OK starts
        // the export.
        String message = ((Label) view.getControl("message")).getText();
        view.click("btnok");
        return new Object[]{message, new File(URI.create(waitProgress(list).getDownloadUrls().get(0)))};
    }

    @Test
    void pluginsChangeListAndTemplateExports() throws Exception {
        // The global plugin is enabled, and BeforeWriteDataPlugin is listed but disabled. With the
        // demo list plugin, the assertions expect an altered confirmation message and a "_777"
        // suffix on the number.
        globalPlugins(plugins(GlobalPlugin.class.getName(), "-BeforeWriteDataPlugin"));
        Object[] out = export(openList(), "ByList", null, PKG + "DemoExportByListPlugin");
        File file = (File) out[1];
        assertEquals("demo确定要引出员工demo的数据吗？", out[0]);
        assertTrue(file.getName().startsWith("plugin_export"), file.getName());
        List<List<String>> rows = readRows(file);
        // Column 0 is not checked. Columns 1 and 2 hold the number and the renamed name caption.
        assertEquals(Arrays.asList("工号", "员工姓名"), rows.get(0).subList(1, 3));
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("E001_777", "张三"), rows.get(1).subList(1, 3));
        assertEquals("plug", rows.get(2).get(6));

        // 模板插件 DemoDynamicExportByTplPlugin 加载 DemoExportByTplPlugin；操作插件 BeforeWriteDataPlugin
        template(ENTITY, plugins("DemoDynamicExportByTplPlugin"), ENTITY, "number", "name", "salary");
        out = export(openList(), "Tpl", PKG + "BeforeWriteDataPlugin", null);
        file = (File) out[1];
        // No list plugin is passed this time, and the expected message is the plain one.
        assertEquals("确定要引出员工的数据吗？", out[0]);
        assertTrue(file.getName().startsWith("plugin_export"), file.getName());
        rows = readRows(file);
        // Two columns beyond the three template fields are expected, and here the name caption is
        // not renamed.
        assertEquals(Arrays.asList("工号", "姓名", "薪资", "controlFlag", "cusfield"), rows.get(0));
        assertEquals(3, rows.size());
        // POI opens the file directly to check a string cell, a numeric cell and a fill colour.
        // Row 2 is the second data row, E003, because the global plugin filtered out E002.
        try (Workbook wb = WorkbookFactory.create(file)) {
            Row row = wb.getSheetAt(0).getRow(2);
            assertEquals("E003_777", row.getCell(0).getStringCellValue());
            assertEquals(777, row.getCell(2).getNumericCellValue());
            assertEquals(IndexedColors.RED.getIndex(), row.getCell(1).getCellStyle().getFillForegroundColor());
        }
    }

    @Test
    void listExportWritesRowsThePluginLeaves() throws Exception {
        // Global plugins are cleared so that only the operation plugin acts on the data.
        globalPlugins(null);
        List<List<String>> rows = readRows((File) export(openList(), "ByList", KeepLiSiPlugin.class.getName(), null)[1]);
        assertEquals(Arrays.asList(Arrays.asList("2", "E002", "李四", "9500.00", "1988-07-15", "女", "总部")), rows.subList(1, rows.size()));
    }

    @Test
    void confirmPluginSwitchesToOtherEntity() throws Exception {
        globalPlugins(null);
        ListView list = openList();
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(OTHER_LIST);
        ListView other = (ListView) FormView.open(p);
        // Copies every page cache entry of the employee list, then points BillFormId at
        // OTHER_LIST.
        list.getPageCache().getAll().forEach(other.getPageCache()::put);
        other.getPageCache().put("BillFormId", OTHER_LIST);
        // 未设过滤条件：按全部数据计数
        assertEquals("当前操作将导出3张，确认要继续吗？", export(other, "Tpl", null, PKG + "ExportOtherEntityDataPlugin")[0]);
        // Adds a filter row on enable equal to 1. Two of the three OTHER_LIST records match, so
        // the confirmation count drops to 2.
        FilterKeyValueCollection filterRow = new FilterKeyValueCollection();
        filterRow.getFilterKeyValues().add(new FilterKeyValue("FieldName", Arrays.asList("enable")));
        filterRow.getFilterKeyValues().add(new FilterKeyValue("Value", Arrays.asList("1")));
        ((FilterContainer) other.getControl("filtercontainerap")).getCachedFilterValues().getOtherFilterValues()
                .getFilterValueCollection().add(filterRow);
        // The template for hspm_empproexp has only number. The expected file holds that entity's
        // two records, not OTHER_LIST data.
        template("hspm_empproexp", null, "hspm_empproexp", "number");
        Object[] out = export(other, "Tpl", null, PKG + "ExportOtherEntityDataPlugin");
        assertEquals("当前操作将导出2张，确认要继续吗？", out[0]);
        assertEquals(Arrays.asList(Arrays.asList("number"), Arrays.asList("甲"), Arrays.asList("乙")), readRows((File) out[1]));
    }

    @Test
    void loadingRules() {
        // The global list names DemoExportByListPlugin twice and has one disabled entry.
        globalPlugins(plugins("DemoExportByListPlugin", "-BeforeWriteDataPlugin", "DemoExportByListPlugin"));
        List<HRExportPlugin> loaded = UserExportPluginUtil.getHRExportPlugin(PKG + "DemoExportByListPlugin,no.such.Plugin",
                plugins("DemoDynamicExportByTplPlugin", "-ExportOtherEntityDataPlugin"),
                UserExportPluginUtil.getListPlugin(Arrays.asList(PKG + "DemoExportByListPlugin")), null, null,
                Arrays.asList(ENTITY, "haos_adminorghr"));
        // DemoExportByListPlugin is expected once, even though the operation plugins, the list
        // plugins and the global list twice all name it. The unknown class and the disabled
        // entries are absent, and the dynamic template plugin is followed by
        // DemoExportByTplPlugin.
        assertEquals(Arrays.asList(DemoExportByListPlugin.class, DemoDynamicExportByTplPlugin.class, DemoExportByTplPlugin.class),
                loaded.stream().map(Object::getClass).collect(Collectors.toList()));
    }
}
