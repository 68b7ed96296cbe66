/*
 * Builds an employee entity with sample rows, exports its list to a workbook and prints what was
 * downloaded, acting as the host platform the whole way. It sets up a request context and export
 * permission, registers the entity and its rows, and opens the list view. It then answers the
 * export confirmation, polls the progress form until a download URL appears, and prints the file's
 * rows. login must run first because it installs the RequestContext, registers the export entities
 * and grants the permission item. The list must exist before exportList, because the confirmation
 * carries the list's page id and the progress form is found among the forms the list has shown.
 */
package kd.hr.expt.example;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.constant.HIESEntities;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 示例：扮演宿主平台，打开列表、导出确认、进度界面，按列表导出并打印下载的文件
 */
public class ExportExample {

    /**
     * One entity number is shared by the metadata registration, the permission grant, the list
     * parameter and the confirmation's formId, so all of them refer to the same entity.
     */
    public static final String ENTITY = "demo_employee";
    /**
     * The same permission item is granted in login and stored in the list's page cache, so the
     * cached item matches the granted one.
     */
    public static final String EXPORT_PERM_ITEM = "4730fc9f000004ae";

    public static void main(String[] args) throws Exception {
        login(1L);
        registerEmployees();
        ListView list = openList();
        FormView progress = exportList(list, "Filter");
        // Only the first download URL is used, and it is turned into a File through URI.create, so
        // it must be a file: URI for the workbook to be read locally.
        String url = progress.getDownloadUrls().get(0);
        File file = new File(URI.create(url));
        System.out.println("download url: " + url);
        System.out.println("file: " + file.getAbsolutePath());
        for (List<String> row : readRows(file)) {
            System.out.println(String.join(" | ", row));
        }
    }

    public static void login(long userId) {
        RequestContext rc = new RequestContext();
        rc.setUserId(String.valueOf(userId));
        rc.setCurrUserId(userId);
        rc.setTraceId(UUID.randomUUID().toString());
        // The context is installed before the entity registration and the permission grant that
        // follow.
        RequestContext.set(rc);
        HIESEntities.register();
        ImportPermissionService.grant(userId, ENTITY, EXPORT_PERM_ITEM);
    }

    /** 注册员工实体（文本、数值、日期、下拉、基础资料）及几行数据 */
    public static void registerEmployees() throws Exception {
        // The organization type is registered before the employee type, so the base entity named
        // by the org field is already in the metadata cache.
        MainEntityType org = new MainEntityType("demo_org");
        field(org, new TextProp(), "name", "名称");
        EntityMetadataCache.register(org);
        BillEntityType emp = new BillEntityType(ENTITY);
        emp.setAppId("demo");
        emp.setDisplayName(new LocaleString("员工"));
        field(emp, new TextProp(), "number", "工号");
        field(emp, new TextProp(), "name", "姓名");
        // field returns the property typed as its own class, which lets scale, combo items and
        // base entity be set on the same line; salary keeps two decimals.
        field(emp, new DecimalProp(), "salary", "薪资").setScale(2);
        field(emp, new DateProp(), "birthday", "出生日期");
        field(emp, new ComboProp(), "gender", "性别").setComboItems(Arrays.asList(
                new ValueMapItem("1", new LocaleString("男")), new ValueMapItem("2", new LocaleString("女"))));
        field(emp, new BasedataProp(), "org", "组织").setBaseEntityId("demo_org");
        EntityMetadataCache.register(emp);

        // The organization is saved before the employees so that its primary key exists for each
        // employee's org value.
        DynamicObject hq = new DynamicObject(org);
        hq.set("name", "总部");
        BusinessDataServiceHelper.save(hq);
        // Each sample row holds number, name, salary, birthday and gender code in that order;
        // salary becomes an exact BigDecimal, and a birthday not matching this pattern makes parse
        // throw ParseException.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String[][] rows = {{"E001", "张三", "8000.5", "1990-01-02", "1"}, {"E002", "李四", "9500", "1988-07-15", "2"},
            {"E003", "王五", "12000.25", "1995-11-30", "1"}};
        for (String[] r : rows) {
            DynamicObject e = new DynamicObject(emp);
            e.set("number", r[0]);
            e.set("name", r[1]);
            e.set("salary", new BigDecimal(r[2]));
            e.set("birthday", day.parse(r[3]));
            e.set("gender", r[4]);
            e.set("org", hq.getPkValue());
            BusinessDataServiceHelper.save(e);
        }
    }

    /**
     * Sets the property's name and caption, adds it to the type and returns what addProperty
     * returns, typed as the caller's property class.
     */
    public static <T extends DynamicProperty> T field(DynamicObjectType type, T prop, String name, String caption) {
        prop.setName(name);
        prop.setDisplayName(new LocaleString(caption));
        return type.addProperty(prop);
    }

    /** 打开列表，列表的引出按钮把权限信息放在页面缓存里 */
    public static ListView openList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(ENTITY);
        ListView list = (ListView) FormView.open(p);
        // These keys describe the export operation on this list: bill form, service and
        // check-right app, permission item and operation name.
        IPageCache cache = list.getPageCache();
        cache.put("BillFormId", ENTITY);
        cache.put("ServiceAppId", "demo");
        cache.put("CheckRightAppId", "demo");
        cache.put("PermissionItemId", EXPORT_PERM_ITEM);
        cache.put("OperateName", "引出");
        return list;
    }

    /** 列表的引出按钮打开确认界面，点确定，轮询进度界面直到完成 */
    public static FormView exportList(ListView list, String exportType) throws InterruptedException {
        // The confirmation is built in ByList mode, and exportType is added to it as one more
        // custom parameter before it is shown.
        FormShowParameter confirm = confirmParameter(list, "ByList");
        confirm.setCustomParam("exportType", exportType);
        list.showForm(confirm);
        // The confirmation view is looked up by the page id of the parameter just shown, so
        // showForm has to run first.
        FormView confirmView = (FormView) SessionManager.getCurrent().getView(confirm.getPageId());
        System.out.println(((Label) confirmView.getControl("message")).getText());
        // Clicking OK starts the export, and waitProgress then takes the last form the list has
        // shown as the progress form.
        confirmView.click("btnok");
        return waitProgress(list);
    }

    public static FormShowParameter confirmParameter(ListView list, String exportModle) {
        // The confirmation parameters carry the entity, its display names, a message template with
        // a %s placeholder, the export mode and the list's page id.
        FormShowParameter confirm = new FormShowParameter();
        confirm.setFormId("hies_exportconfirm");
        confirm.setServiceAppId("demo");
        confirm.setCustomParam("formId", ENTITY);
        confirm.setCustomParam("entityname", "员工");
        confirm.setCustomParam("content", "确定要引出%s的数据吗？");
        confirm.setCustomParam("displayName", "员工");
        confirm.setCustomParam("exportModle", exportModle);
        confirm.setCustomParam("ServiceAppId", "demo");
        confirm.setCustomParam("pageId", list.getFormShowParameter().getPageId());
        return confirm;
    }

    /** 轮询父页面最后打开的进度界面，直到下载 */
    public static FormView waitProgress(FormView parent) throws InterruptedException {
        // The most recently shown form of the parent is taken; an empty list of shown forms makes
        // get throw IndexOutOfBoundsException.
        List<FormShowParameter> shown = parent.getShownForms();
        FormShowParameter p = shown.get(shown.size() - 1);
        FormView progress = (FormView) SessionManager.getCurrent().getView(p.getPageId());
        // Polls at most 600 times with a 100 ms pause, about 60 seconds, and stops as soon as a
        // URL exists; after the limit the view is returned whether or not a URL has appeared.
        for (int i = 0; i < 600 && progress.getDownloadUrls().isEmpty(); i++) {
            Thread.sleep(100);
            progress.pollProgress();
        }
        return progress;
    }

    public static List<List<String>> readRows(File file) throws Exception {
        try (Workbook wb = WorkbookFactory.create(file)) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter fmt = new DataFormatter();
            List<List<String>> rows = new java.util.ArrayList<>();
            // Each row is padded from column 0 to its last cell: cells in columns 0 and 2 give
            // three entries with "" between them, and a row without cells (getLastCellNum of -1)
            // gives an empty list.
            for (Row row : sheet) {
                List<String> cells = new java.util.ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    // DataFormatter returns the text as the cell's format displays it, so numbers
                    // and dates print formatted rather than raw.
                    cells.add(row.getCell(c) == null ? "" : fmt.formatCellValue(row.getCell(c)));
                }
                rows.add(cells);
            }
            return rows;
        }
    }
}
