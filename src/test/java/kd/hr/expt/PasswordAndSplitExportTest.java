/*
 * Tests export of an encrypted entity through the password form and into a password-protected
 * file. It checks how encryption is found through entry entities and template relations. It also
 * checks that a list export past the plugin row limit is split into numbered xlsx files inside one
 * zip. The last test checks the range accepted for the split row count. setUp encrypts the
 * employee entity and saves 100001 rows of a one-field entity for the split case.
 */
package kd.hr.expt;

import static kd.hr.expt.example.ExportExample.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.hies.common.constant.HIESEntities;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 实体加密：密码界面与加密文件；超出单个excel最大行数时拆分为多个文件打包下载 */
class PasswordAndSplitExportTest {
    static final String SPLIT = "t12_row";
    /**
     * One row more than SplitPlugin's 100000 limit, so the export must produce exactly two files.
     */
    static final int SPLIT_ROWS = 100001;

    /** 注册到拆分实体的操作插件：单个excel最多10万行 */
    public static class SplitPlugin implements HRExportPlugin {
        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            // 100000 is the smallest value setSplitExcelMaxRowCount accepts, as
            // splitRowCountOutOfRangeRefused shows.
            args.setSplitExcelMaxRowCount(100000);
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        login(1L);
        registerEmployees();
        // ENTITY is the employee entity from ExportExample; from here on its exports go through
        // the password form.
        encrypt(ENTITY);
        ImportPermissionService.grant(1L, SPLIT, EXPORT_PERM_ITEM);
        BillEntityType type = new BillEntityType(SPLIT);
        type.setAppId("demo");
        TextProp code = new TextProp();
        code.setName("code");
        type.addProperty(code);
        EntityMetadataCache.register(type);
        DynamicObject[] rows = new DynamicObject[SPLIT_ROWS];
        // Codes run "R0" to "R100000", so every exported row can be identified and counted once.
        for (int i = 0; i < SPLIT_ROWS; i++) {
            rows[i] = new DynamicObject(type);
            rows[i].set("code", "R" + i);
        }
        BusinessDataServiceHelper.save(rows);
    }

    static void encrypt(String entity) {
        // An encryption config row naming the entity; isEntityEncrypt then reports true for that
        // entity and for entities linked to it.
        DynamicObject conf = new DynamicObject(EntityMetadataCache.getDataEntityType(HIESEntities.ENCRYPT_CONF));
        conf.set("entity", entity);
        BusinessDataServiceHelper.save(conf);
    }

    /**
     * The form shown most recently from the given view.
     */
    static FormShowParameter last(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    void encryptedEntityGoesThroughPasswordFormToEncryptedFile() throws Exception {
        ListView list = openList();
        FormShowParameter confirm = confirmParameter(list, "ByList");
        confirm.setCustomParam("exportType", "Filter");
        list.showForm(confirm);
        ((FormView) SessionManager.getCurrent().getView(confirm.getPageId())).click("btnok");
        // For an encrypted entity, OK on the confirm form opens the password form instead of the
        // progress form.
        FormShowParameter pwd = last(list);
        assertEquals("hies_entityencryptpwdconf", pwd.getFormId());
        // 密码为空：提示且不打开界面；输入密码确定后打开进度界面
        FormView pwdView = (FormView) SessionManager.getCurrent().getView(pwd.getPageId());
        pwdView.click("btnok");
        assertEquals(List.of("请输入密码。"), pwdView.getMessages());
        // The password form stays the last shown form after the empty-password attempt.
        assertEquals(pwd, last(list));
        pwdView.setValue("password", "pw-12");
        pwdView.click("btnok");
        assertEquals("hies_exportdataprogress", last(list).getFormId());
        // After a valid password, the password form is closed and the progress form is shown.
        assertNull(SessionManager.getCurrent().getView(pwd.getPageId()));
        File file = new File(URI.create(waitProgress(list).getDownloadUrls().get(0)));
        // Opening without a password fails; opening with "pw-12" succeeds.
        assertThrows(EncryptedDocumentException.class, () -> WorkbookFactory.create(file).close());
        try (Workbook wb = WorkbookFactory.create(file, "pw-12")) {
            // Last row index 3 means four rows, one header and three employees, with the code E003
            // in the second column of the last row.
            assertEquals(3, wb.getSheetAt(0).getLastRowNum());
            assertEquals("E003", wb.getSheetAt(0).getRow(3).getCell(1).getStringCellValue());
        }
        // 加密不关掉其后文档解析的压缩比检查
        assertEquals(0.01d, ZipSecureFile.getMinInflateRatio());
    }

    /** 加密判断：未配置的实体不加密；配置了分录实体或所选模板的关联实体时加密 */
    @Test
    void encryptionFoundThroughEntryAndTemplateRelation() {
        BillEntityType head = new BillEntityType("t12_head");
        // The head itself is never configured; only its entry t12_line is.
        head.addProperty(new EntryProp("t12_line", new EntryType("t12_line")));
        EntityMetadataCache.register(head);
        assertFalse(ExportUtil.isEntityEncrypt("t12_head", null));
        encrypt("t12_line");
        assertTrue(ExportUtil.isEntityEncrypt("t12_head", null));

        // The template for SPLIT relates to ENTITY, which setUp encrypted, so SPLIT counts as
        // encrypted only when this template's id is passed.
        DynamicObject tpl = new DynamicObject(EntityMetadataCache.getDataEntityType(HIESEntities.TEMPLATE));
        tpl.set("entity", HIESEntities.entityRef(SPLIT));
        tpl.getDynamicObjectCollection("entityrelation").addNew().set("rentity", HIESEntities.entityRef(ENTITY));
        BusinessDataServiceHelper.save(tpl);
        assertFalse(ExportUtil.isEntityEncrypt(SPLIT, null));
        assertTrue(ExportUtil.isEntityEncrypt(SPLIT, tpl.getLong("id")));
    }

    @Test
    void pastRowLimitExportGoesOnInNumberedFilesZipped() throws Exception {
        ListShowParameter lp = new ListShowParameter();
        lp.setBillFormId(SPLIT);
        ListView list = (ListView) FormView.open(lp);
        list.getPageCache().put("BillFormId", SPLIT);
        list.getPageCache().put("PermissionItemId", EXPORT_PERM_ITEM);
        FormShowParameter confirm = confirmParameter(list, "ByList");
        confirm.setCustomParam("formId", SPLIT);
        confirm.setCustomParam("entityname", "行");
        confirm.setCustomParam("exportType", "Filter");
        // The plugin class name is passed to the confirm form so that the plugin sets the
        // 100000-row limit for this export.
        confirm.setCustomParam("opPlugins", SplitPlugin.class.getName());
        list.showForm(confirm);
        ((FormView) SessionManager.getCurrent().getView(confirm.getPageId())).click("btnok");
        // The zip is named after the export file name held by the progress form.
        String name = (String) last(list).getCustomParam("exportFileName");
        File zip = new File(URI.create(waitProgress(list).getDownloadUrls().get(0)));
        assertEquals(name + ".zip", zip.getName());

        List<String> files = new ArrayList<>();
        Set<String> codes = new HashSet<>();
        int dataRows = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                files.add(e.getName());
                // Each zip entry is read fully into memory and opened as a workbook.
                try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(in.readAllBytes()))) {
                    // No part may reach 100000 as its last row index.
                    assertTrue(wb.getSheetAt(0).getLastRowNum() < 100000, e.getName());
                    for (Row row : wb.getSheetAt(0)) {
                        String v = row.getCell(1).getStringCellValue();
                        // Only cells that match "R" followed by digits are counted, so header rows
                        // are skipped.
                        if (v.matches("R\\d+")) {
                            dataRows++;
                            codes.add(v);
                        }
                    }
                }
            }
        }
        // The unnumbered file comes first, then "(1)", with no third file for 100001 rows.
        assertEquals(List.of(name + ".xlsx", name + "(1).xlsx"), files);
        assertEquals(SPLIT_ROWS, dataRows);
        // The count and the distinct codes both equal 100001, so no row was lost or repeated
        // across the two files.
        assertEquals(SPLIT_ROWS, codes.size());
    }

    /** 插件设置的拆分行数只接受10万到1048576之间 */
    @Test
    void splitRowCountOutOfRangeRefused() {
        ExportContext context = new ExportContext();
        context.setExtOption(new HashMap<>());
        AfterInitContextArgs args = new AfterInitContextArgs(context);
        // Below 100000, above 1048576 (the xlsx row maximum) or null are all refused.
        for (Integer bad : new Integer[]{null, 99999, 1048577}) {
            assertThrows(KDBizException.class, () -> args.setSplitExcelMaxRowCount(bad));
        }
        args.setSplitExcelMaxRowCount(100000);
        args.setSplitExcelMaxRowCount(1048576);
        assertEquals(1048576, args.getSplitExcelMaxRowCount());
    }
}
