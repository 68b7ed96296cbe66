/*
 * Tests template export in its several layouts. These are one sheet per related entity (MEMS), a
 * single sheet fed by a query entity join (MESS), single entity (SE), an uploaded template
 * workbook filled in place, a kept description sheet, and HR virtual fields taken from person
 * data. Helpers register entities and build template records in memory and save them. export runs
 * a template export from the entity's list through the confirm and progress forms, then disables
 * the template. read turns the downloaded workbook into alternating sheet names and row lists,
 * which each test compares against rows built with t.
 */
package kd.hr.expt;

import static kd.hr.expt.example.ExportExample.ENTITY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.example.ExportExample;
import kd.hr.hies.common.constant.HIESEntities;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 模板导出：多实体多工作簿、查询实体、上传的模板文件及说明工作簿、人力虚拟字段 */
class RelatedTemplateExportTest {
    /**
     * Expected employee rows as "工号|姓名", in export order.
     */
    private static final String[] EMPLOYEES = {"E001|张三", "E002|李四", "E003|王五"};
    /**
     * Expected contract titles in export order: two for E001 and one for E003.
     */
    private static final String[] CONTRACTS = {"劳动合同", "保密协议", "劳动合同"};

    @BeforeAll
    static void setUp() throws Exception {
        ExportExample.login(1L);
        ExportExample.registerEmployees();
        MainEntityType contract = type("rt_contract", "合同", "empno:员工工号", "title:合同名称");
        // E999 matches no employee, so its contract never appears; E002 has no contract.
        for (String c : new String[]{"E001|劳动合同", "E001|保密协议", "E003|劳动合同", "E999|他人合同"}) {
            save(contract, (Object[]) c.split("\\|"));
        }
    }

    @Test
    void memsExportsOneSheetPerRelatedEntity() throws Exception {
        // Sheet order is employees then contracts, and each sheet starts with its header row.
        assertEquals(List.of("员工", t("工号|姓名", EMPLOYEES), "合同", t("合同名称", CONTRACTS)), read(export(ENTITY, memsTemplate())));
    }

    @Test
    @SuppressWarnings("unchecked")
    void queryEntityExportsJoinedRows() throws Exception {
        QueryEntityType query = new QueryEntityType("rt_empquery", ENTITY, ENTITY);
        // Joins contracts on employee number = contract empno.
        query.addJoin("rt_contract", "rt_contract", "number", "empno");
        EntityMetadataCache.register(query);
        DynamicObject tpl = template(ENTITY, "MESS", "number", "name");
        tpl.set("queryentity", HIESEntities.entityRef("rt_empquery"));
        node(tpl, "rt_contract", "title");
        // E001's second contract repeats no employee columns ("||保密协议"), and E002, with no
        // contract, has an empty title.
        assertEquals(List.of("员工", t("工号|姓名|合同名称", "E001|张三|劳动合同", "||保密协议", "E002|李四", "E003|王五|劳动合同")),
                read(export(ENTITY, tpl)));
        // 多实体多工作簿：一个员工的每个合同都在合同工作簿（同一员工的合同顺序不定）
        DynamicObject mems = memsTemplate();
        mems.set("queryentity", HIESEntities.entityRef("rt_empquery"));
        List<Object> sheets = read(export(ENTITY, mems));
        ((List<List<String>>) sheets.get(3)).subList(1, 4).sort(Comparator.comparing(Object::toString));
        assertEquals(List.of("员工", t("工号|姓名", EMPLOYEES), "合同", t("合同名称", "保密协议", "劳动合同", "劳动合同")), sheets);
    }

    // 上传的模板文件：头实体工作簿第2行、其他第1行为实体行，其后第3行为字段行，从 sheetreadrow 行起写数据
    @Test
    void customTemplateFileIsFilled() throws Exception {
        DynamicObject tpl = memsTemplate();
        // The main sheet has six template rows, so data starts at its 7th row; the contract sheet
        // has five, so data starts at its 6th, matching the sheetreadrow values below.
        String[] main = {"填写说明", "员工(" + ENTITY + ")", "文本|文本|基础资料", "否|否|否", "number|name|org", "工号|姓名|组织"};
        String[] child = {"合同(rt_contract)", "文本", "否", "title", "合同名称"};
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            sheet(wb, "人员", main);
            sheet(wb, "合同", child);
            for (String[] s : new String[][]{{"人员", "7"}, {"合同", "6"}}) {
                DynamicObject row = tpl.getDynamicObjectCollection("entryentity").addNew();
                row.set("sheetname", s[0]);
                row.set("sheetreadrow", Integer.valueOf(s[1]));
            }
            BusinessDataServiceHelper.save(tpl);
            // The uploaded workbook is attached to the template under attpanelapcustomtpl as the
            // file to fill.
            AttachmentServiceHelper.attach("hies_diaetplconf", tpl.getPkValue(), "attpanelapcustomtpl", upload(wb));
        }
        // 未配置显示格式的基础资料取名称
        assertEquals(List.of("人员", t(main, "E001|张三|总部", "E002|李四|总部", "E003|王五|总部"), "合同", t(child, CONTRACTS)),
                read(export(ENTITY, tpl)));
    }

    @Test
    void descriptionSheetIsKept() throws Exception {
        DynamicObject tpl = template(ENTITY, "SE", "number");
        BusinessDataServiceHelper.save(tpl);
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            sheet(wb, "填写说明", "导出说明");
            // A workbook attached under attpanelapdescsheet is copied in as the first sheet, ahead
            // of the data sheet.
            AttachmentServiceHelper.attach("hies_diaetplconf", tpl.getPkValue(), "attpanelapdescsheet", upload(wb));
        }
        assertEquals(List.of("填写说明", t("导出说明"), "员工", t("工号", "E001", "E002", "E003")), read(export(ENTITY, tpl)));
    }

    @Test
    void hrVirtualFieldsComeFromPersonData() throws Exception {
        // Staff and education each point to a person; the education's degree is a combo.
        MainEntityType person = type("hrpi_personf7query", "人员", "name:姓名");
        MainEntityType staff = type("rt_staff", "任职", "number:编号", "person:人员:hrpi_personf7query");
        MainEntityType edu = type("rt_edu", "学历信息", "person:人员:hrpi_personf7query", "degree:学历");
        ((ComboProp) edu.getProperty("degree")).setComboItems(Arrays.asList(new ValueMapItem("1", new LocaleString("本科")),
                new ValueMapItem("2", new LocaleString("硕士"))));
        Object p1 = save(person, "赵六").getPkValue(), p2 = save(person, "钱七").getPkValue();
        save(staff, "S01", p1);
        save(staff, "S02", p2);
        // S03 has no person, so its name and degree cells are empty and its row is just "S03".
        save(staff, "S03", null);
        save(edu, p1, "2");
        save(edu, p2, "1");
        // 任职登记人员字段 person，虚拟字段 hr_degree 取学历信息的学历
        DynamicObject register = new DynamicObject(EntityMetadataCache.getDataEntityType(HIESEntities.VIRTUAL_ENTITY));
        register.set("entity", HIESEntities.entityRef("rt_staff"));
        register.getDynamicObjectCollection("entryentity").addNew().set("leftalias", "person.name");
        BusinessDataServiceHelper.save(register);
        // The virtual field hr_degree reads rt_edu.degree and is captioned 学历.
        save(EntityMetadataCache.getDataEntityType(HIESEntities.VIRTUAL_FIELD), "hr_degree", "rt_edu.degree", "学历");

        DynamicObject tpl = template("rt_staff", "SE", "number", "person.name", "hr_degree");
        tpl.set("queryentity", HIESEntities.entityRef("rt_staff"));
        // Index 3 is hr_degree: the entity node is 0, then number, person.name and hr_degree.
        DynamicObject virtual = tpl.getDynamicObjectCollection("tpltreeentryentity").get(3);
        virtual.set("isvirfield", true);
        virtual.set("fieldname", "学历");
        // Degree codes show as combo labels: p1 has "2", giving 硕士, and p2 has "1", giving 本科.
        assertEquals(List.of("任职", t("编号|人员.姓名|学历", "S01|赵六|硕士", "S02|钱七|本科", "S03")), read(export("rt_staff", tpl)));
    }

    /** 实体字段 "标识:名称[:基础资料]"，degree 为下拉 */
    private static MainEntityType type(String name, String caption, String... fields) {
        MainEntityType type = new MainEntityType(name);
        type.setDisplayName(new LocaleString(caption));
        for (String f : fields) {
            String[] p = f.split(":");
            // A third part makes a basedata field on that entity, the key "degree" makes a combo,
            // and anything else makes a text field.
            DynamicProperty prop = p.length > 2 ? new BasedataProp() : "degree".equals(p[0]) ? new ComboProp() : new TextProp();
            if (p.length > 2) {
                ((BasedataProp) prop).setBaseEntityId(p[2]);
            }
            prop.setName(p[0]);
            prop.setDisplayName(new LocaleString(p[1]));
            type.addProperty(prop);
        }
        EntityMetadataCache.register(type);
        return type;
    }

    /**
     * Values are set by property index in declaration order, so they must follow the field order
     * given to type.
     */
    private static DynamicObject save(MainEntityType type, Object... values) {
        DynamicObject obj = new DynamicObject(type);
        for (int i = 0; i < values.length; i++) {
            obj.set(i + 1, values[i]); // 0 为 id
        }
        BusinessDataServiceHelper.save(obj);
        return obj;
    }

    // 员工工号关联合同的员工工号
    private static DynamicObject memsTemplate() {
        // The contract sheet is tied to employees by rt_contract.empno = ENTITY.number.
        DynamicObject tpl = template(ENTITY, "MEMS", "number", "name");
        node(tpl, "rt_contract", "title");
        DynamicObject rel = tpl.getDynamicObjectCollection("entityrelation").addNew();
        rel.set("rentity", HIESEntities.entityRef("rt_contract"));
        rel.set("relationleftprop", "rt_contract.empno");
        rel.set("relationrightprop", ENTITY + ".number");
        return tpl;
    }

    /**
     * Builds an enabled export template named after its layout type, with one entity node holding
     * the given fields.
     */
    private static DynamicObject template(String entity, String entityType, String... fields) {
        DynamicObject tpl = new DynamicObject(EntityMetadataCache.getDataEntityType(HIESEntities.TEMPLATE));
        tpl.set("name", entityType);
        tpl.set("entity", HIESEntities.entityRef(entity));
        tpl.set("entitytype", entityType);
        tpl.set("tmpltype", "EXPT");
        tpl.set("source", "normal");
        tpl.set("enable", "1");
        node(tpl, entity, fields);
        return tpl;
    }

    // 字段树：实体节点（pid 0）及其字段，字段的 pid 为节点 id（保存后才有）
    private static void node(DynamicObject tpl, String entity, String... fields) {
        DynamicObject node = tpl.getDynamicObjectCollection("tpltreeentryentity").addNew();
        node.set("fieldnumber", entity);
        node.set("childentity", entity);
        node.set("pid", 0L);
        // The template is saved here so the node has a primary key that the field rows can use as
        // pid.
        BusinessDataServiceHelper.save(tpl);
        for (String f : fields) {
            DynamicObject row = tpl.getDynamicObjectCollection("tpltreeentryentity").addNew();
            row.set("fieldnumber", f);
            row.set("childentity", entity);
            row.set("pid", node.getPkValue());
        }
    }

    private static void sheet(XSSFWorkbook wb, String name, String... rows) {
        Sheet sheet = wb.createSheet(name);
        // Each argument may hold "a|b" cells, which t splits into one row.
        List<List<String>> cells = t((Object[]) rows);
        for (int r = 0; r < cells.size(); r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < cells.get(r).size(); c++) {
                row.createCell(c).setCellValue(cells.get(r).get(c));
            }
        }
    }

    private static String upload(XSSFWorkbook wb) throws Exception {
        // Writes into the same default hies-fileserver directory the dispatcher uses and returns a
        // "file:" reference to the workbook.
        File dir = new File(System.getProperty("java.io.tmpdir"), "hies-fileserver");
        dir.mkdirs();
        File file = File.createTempFile("tpl-", ".xlsx", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return "file:" + file.getAbsolutePath();
    }

    /** 从实体的列表按模板引出：确认界面点确定 → 进度界面 → 下载；之后停用模板 */
    private static File export(String entity, DynamicObject tpl) throws Exception {
        BusinessDataServiceHelper.save(tpl);
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        ListView list = (ListView) FormView.open(p);
        var cache = list.getPageCache();
        cache.put("BillFormId", entity);
        cache.put("PermissionItemId", ExportExample.EXPORT_PERM_ITEM);
        ImportPermissionService.grant(1L, entity, ExportExample.EXPORT_PERM_ITEM);
        var confirm = ExportExample.confirmParameter(list, "Tpl");
        confirm.setCustomParam("formId", entity);
        confirm.setCustomParam("tmpltype", "EXPT");
        confirm.setCustomParam("exportType", "Filter");
        list.showForm(confirm);
        ((FormView) SessionManager.getCurrent().getView(confirm.getPageId())).click("btnok");
        try {
            return new File(URI.create(ExportExample.waitProgress(list).getDownloadUrls().get(0)));
        } finally {
            tpl.set("enable", "0");
            BusinessDataServiceHelper.save(tpl);
        }
    }

    // 表格行："a|b" 为一行，String[] 为多行
    private static List<List<String>> t(Object... rows) {
        List<List<String>> list = new ArrayList<>();
        for (Object r : rows) {
            // A String[] adds one row per element; a plain String adds a single row.
            for (String line : r instanceof String[] ? (String[]) r : new String[]{(String) r}) {
                list.add(List.of(line.split("\\|")));
            }
        }
        return list;
    }

    // 各工作簿：名称、行（去掉行尾空单元格）
    private static List<Object> read(File file) throws Exception {
        try (Workbook wb = WorkbookFactory.create(file)) {
            List<Object> sheets = new ArrayList<>();
            for (Sheet sheet : wb) {
                List<List<String>> rows = new ArrayList<>();
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell, and a missing cell formats as an
                    // empty string.
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        cells.add(new DataFormatter().formatCellValue(row.getCell(c)));
                    }
                    while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty()) {
                        cells.remove(cells.size() - 1);
                    }
                    rows.add(cells);
                }
                // The result alternates sheet name and row list, in workbook sheet order.
                sheets.addAll(List.of(sheet.getSheetName(), rows));
            }
            return sheets;
        }
    }
}
