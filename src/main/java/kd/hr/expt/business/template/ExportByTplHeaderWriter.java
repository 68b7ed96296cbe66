/*
 * Writes the header rows of template exports and builds the data writer formats that match them.
 * createExcelHeader lists the template's entities, main entity first. createFormat turns the
 * template field tree into one header format per entity, with entry formats chained after it, each
 * paired with a data format and entity type through identity maps. After the
 * beforeCreateHeaderColumn plugin event, writeHeader writes cells from the column lists the
 * plugins left and rebuilds each data format in that order with sheet column numbers. The data
 * formats and per-sheet column counts are then stored in the context for the data writers.
 */
package kd.hr.expt.business.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.expt.common.dto.WriteDataByMEMSContext;
import kd.hr.expt.common.dto.WriteDataByMESSContext;
import kd.hr.expt.common.dto.WriteDataBySEContext;
import kd.hr.expt.common.dto.WriteDataByTplContext;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.expt.core.convert.ExportTplDataConverter;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 模板导出写表头：按模板字段写各工作簿的表头（引入模板含描述行），并准备数据写入格式、列数
 * 表头最后一行的行号即ConvertDataDispatcher设置的当前写入行号，数据从其下一行写起
 */
public class ExportByTplHeaderWriter {
    private static final Log log = LogFactory.getLog(ExportByTplHeaderWriter.class);

    // 导出上下文
    private WriteDataByTplContext context;
    // 导出模板
    private DynamicObject tpl;
    // 是否引入模板
    private boolean impt;
    // 头实体编码
    private String mainEntity;
    /**
     * Centered title style, set at the start of createExcelHeader and used for every header cell
     * except the import instructions.
     */
    private CellStyle titleStyle;
    // 表头格式对应的数据写入格式、实体类型
    private Map<ExportHeaderWriterFormat, ExportDataWriterFormat> dataFormats = new IdentityHashMap<>();
    /**
     * Both maps are keyed by object identity, so each header format reaches exactly the data
     * format and entity type created with it, whatever equals the format class defines.
     */
    private Map<ExportHeaderWriterFormat, EntityType> entityTypes = new IdentityHashMap<>();

    public ExportByTplHeaderWriter(WriteDataByTplContext context) {
        this.context = context;
        this.tpl = context.getExportStart().getExportContext().getTpl();
        // A template type of IMPT, in any case, turns on the import rows and the number default
        // for basedata fields.
        this.impt = "IMPT".equalsIgnoreCase(tpl.getString("tmpltype"));
        this.mainEntity = tpl.getString("entity.id");
    }

    public void createExcelHeader() {
        // In the MEMS layout each entity has its own sheet starting at column 0; the other
        // contexts place all entities side by side on one sheet, keyed by a null sheet name.
        boolean mems = context instanceof WriteDataByMEMSContext;
        titleStyle = context.getStyles().getTitleStyle("center");
        // 实体编码：名称，头实体在前
        Map<String, String> entityNames = new LinkedHashMap<>();
        entityNames.put(mainEntity, tpl.getString("entity.name"));
        // Single-entity contexts export only the main entity; the others add related entities in
        // relation order, and a repeated entity keeps its first name.
        if (!(context instanceof WriteDataBySEContext)) {
            for (DynamicObject relation : tpl.getDynamicObjectCollection("entityrelation")) {
                entityNames.putIfAbsent(relation.getString("rentity.id"), relation.getString("rentity.name"));
            }
        }
        DynamicObjectCollection tree = tpl.getDynamicObjectCollection("tpltreeentryentity");
        Set<Long> parentIds = new HashSet<>();
        // parentIds collects every id that some node names as its parent, so nodes with children
        // can be skipped as fields. In a WriteDataByMESSContext, nodes with pid 0 add their entity
        // with a null name, later shown as the code.
        for (DynamicObject row : tree) {
            long pid = row.getLong("pid");
            if (pid != 0) {
                parentIds.add(pid);
            } else if (context instanceof WriteDataByMESSContext) { // 查询实体模板的其他实体
                entityNames.putIfAbsent(row.getString("fieldnumber"), null);
            }
        }
        // 每个实体一个表头格式，同一工作簿内列号接续
        List<ExportHeaderWriterFormat> headerFormats = new ArrayList<>(entityNames.size());
        int col = 0;
        // Start columns continue across entities: a main entity with 3 fields and an entry of 2
        // starting at 0 puts the next entity at column 5.
        for (String entity : entityNames.keySet()) {
            ExportHeaderWriterFormat header = createFormat(entity, tree, parentIds, mems ? 0 : col);
            headerFormats.add(header);
            col = header.getStartColNumber() + header.getFields().size();
            for (ExportHeaderWriterFormat entry : header.getNext()) {
                col += entry.getFields().size();
            }
        }

        BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(context.getExportStart().getExportContext());
        args.setHeaderWriterFormats(headerFormats);
        // Plugins get the header formats before anything is written and may change their field
        // lists and start columns; everything below reads the formats as the plugins left them.
        UserExportPluginEngine.fireUserPluginEvent(context.getExportStart(), "beforeCreateHeaderColumn", args);

        // 写表头，按插件调整后的列重建数据写入格式
        List<ExportDataWriterFormat> dataWriterFormats = new ArrayList<>(headerFormats.size());
        Map<String, Integer> columCounts = new HashMap<>();
        for (ExportHeaderWriterFormat header : headerFormats) {
            // The entity code is read from the paired data format, so each header in the list is
            // looked up in the map filled by newFormat.
            String entity = dataFormats.get(header).getEnityName();
            String sheetName = mems ? ((WriteDataByMEMSContext) context).getEntitySheetMap().get(entity) : null;
            boolean mainSheet = !mems || entity.equals(mainEntity);
            // In the MEMS layout merged headers are checked per entity; otherwise the main entity
            // decides for the whole sheet.
            boolean merge = context.getStyles().isExistMergeCol(mems ? entity : mainEntity);
            // 引入模板：[描述行]、实体行、录入类型行、引入属性行、字段标识行，然后是标题行
            int top = impt && mainSheet ? 1 : 0;
            // On the main sheet of an import template the entity row is 1, input type 2, import
            // attribute 3, field key 4 and captions 5; other sheets drop the instruction row, and
            // export templates put captions at row 0.
            int capRow = impt ? top + 4 : 0;
            SXSSFSheet sheet = getSheet(sheetName);
            // The instructions give the first data row counted from 1: captions at row 5 mean data
            // from row 7, or row 8 when merged headers take two rows.
            if (impt && entity.equals(mainEntity)) {
                setCell(sheet, 0, 0, String.format(ResManager.loadKDString("填写说明：请从第%s行开始填写数据，勿修改前面的表头行。",
                        "ExportByTplHeaderWriter_1", "hrmp-hies-export"), capRow + (merge ? 3 : 2)), context.getStyles().getTitleStyle("left"));
            }
            // 同一工作簿上插件加列后与前一实体重叠的，整体右移
            int shift = columCounts.getOrDefault(sheetName, 0) - header.getStartColNumber();
            // If plugins widened an earlier entity to end at column 7 while this one starts at 5,
            // the shift of 2 moves this entity and each entry; zero or negative shifts change
            // nothing.
            for (int i = -1; shift > 0 && i < header.getNext().size(); i++) {
                ExportHeaderWriterFormat node = i < 0 ? header : header.getNext().get(i);
                node.setStartColNumber(node.getStartColNumber() + shift);
            }
            String name = entityNames.get(entity);
            // The entity's display name falls back to its code when the map holds null.
            int end = writeHeader(sheet, header, name == null ? entity : name, top, capRow, merge);
            // Each sheet keeps the largest end column written on it, which is what the shift above
            // compares against.
            columCounts.merge(sheetName, end, Math::max);
            dataWriterFormats.add(dataFormats.get(header));
        }
        if (impt) { // 引入模板只填充勾选了引入且条件取数的字段
            // This runs after every data format has been rebuilt, so it sees the final field
            // lists.
            ExportTplDataConverter.filterFillField(dataWriterFormats, tpl);
        }
        context.setDataWriterFormats(dataWriterFormats);
        // A sheet whose largest end column is 0 still reports one column.
        columCounts.replaceAll((sheetName, count) -> Math.max(count, 1)); // 至少A列
        // Single-sheet contexts read the count stored under the null sheet name.
        if (mems) {
            ((WriteDataByMEMSContext) context).setSheetColumCountMap(columCounts);
        } else if (context instanceof WriteDataBySEContext) {
            ((WriteDataBySEContext) context).setColumCount(columCounts.get(null));
        } else {
            ((WriteDataByMESSContext) context).setColumCount(columCounts.get(null));
        }
        // An existing administrative division map is kept; only a missing one is replaced with an
        // empty map.
        if (context.getAdminDivisionMap() == null) {
            context.setAdminDivisionMap(new HashMap<>());
        }
        log.info("ExportByTplHeaderWriter_columCounts:{}", columCounts);
    }

    /**
     * 按模板字段树建实体的表头格式和数据写入格式：实体节点pid为0，取叶子节点为字段，分录字段归入分录格式
     */
    private ExportHeaderWriterFormat createFormat(String entity, DynamicObjectCollection tree, Set<Long> parentIds, int start) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        Map<String, EntityType> allEntities = type.getAllEntities();
        ExportHeaderWriterFormat header = newFormat(type, entity, entity.equals(mainEntity), false);
        Map<String, ExportHeaderWriterFormat> entries = new LinkedHashMap<>();
        for (DynamicObject row : tree) {
            String key = row.getString("fieldnumber");
            // Skips nodes of another entity, entity nodes with pid 0, nodes that have children,
            // and nodes named like an entity of this type, leaving only leaf fields.
            if (!entity.equals(row.getString("childentity")) || row.getLong("pid") == 0
                    || parentIds.contains(row.getLong("id")) || allEntities.containsKey(key)) {
                continue;
            }
            ExportHeaderWriterFormat node = header;
            String first = key.split("\\.")[0];
            for (EntityType entry : allEntities.values()) {
                String prefix = entry.getName() + ".";
                // A field joins an entry when its key starts with the entry name and a dot, which
                // is then stripped, or when its first segment is a property of the entry but not
                // of the main type. The first matching entry wins, and its format is created on
                // first use.
                if (entry instanceof EntryType && (key.startsWith(prefix) || type.getProperty(first) == null && entry.getProperty(first) != null)) {
                    key = key.startsWith(prefix) ? key.substring(prefix.length()) : key;
                    node = entries.computeIfAbsent(entry.getName(), k -> newFormat(entry, k, entity.equals(mainEntity), true));
                    break;
                }
            }
            node.getFields().add(key);
            // The field is described with the entity type of the node it joined, so entry fields
            // are resolved in the entry's metadata.
            Map<String, Object> field = describe(entityTypes.get(node), key, row.getString("imptattr"));
            field.put("fieldname", row.getString("fieldname"));
            dataFormats.get(node).getFields().put(key, field);
        }
        // Entries follow the entity's own fields in first-seen order: start 0, fields number and
        // name, and an entry of three fields put the entry at column 2 and the next free column at
        // 5.
        header.setStartColNumber(start);
        int col = start + header.getFields().size();
        for (ExportHeaderWriterFormat entry : entries.values()) {
            entry.setStartColNumber(col);
            col += entry.getFields().size();
            header.getNext().add(entry);
            dataFormats.get(header).getNext().add(dataFormats.get(entry));
        }
        return header;
    }

    private ExportHeaderWriterFormat newFormat(EntityType type, String entity, boolean isMain, boolean isEntry) {
        // The header format and its data format are created together and registered in both
        // identity maps.
        ExportHeaderWriterFormat header = new ExportHeaderWriterFormat();
        ExportDataWriterFormat format = new ExportDataWriterFormat();
        format.setEnityName(entity);
        format.setMainEntityName(mainEntity);
        format.setMainEntity(isMain);
        format.setEntryentity(isEntry);
        dataFormats.put(header, format);
        entityTypes.put(header, type);
        return header;
    }

    /**
     * 写一个实体（及其分录）的表头列，并按列号重建其数据写入格式，返回结束列号
     */
    private int writeHeader(SXSSFSheet sheet, ExportHeaderWriterFormat header, String entityName, int top, int capRow, boolean merge) {
        ExportDataWriterFormat format = dataFormats.get(header);
        EntityType type = entityTypes.get(header);
        int start = header.getStartColNumber();
        if (impt) {
            // Import templates name the entity above its first column as name(code).
            setCell(sheet, top, start, entityName + "(" + format.getEnityName() + ")", titleStyle);
        }
        // The described fields are set aside and the format is refilled in the header's current
        // key order. Keys plugins removed drop out, and keys they added are described from
        // metadata without template caption or import attribute.
        Map<String, Map<String, Object>> fields = new HashMap<>(format.getFields());
        format.getFields().clear();
        List<String> keys = header.getFields();
        // With merged headers an entry's name spans its columns on the caption row and its
        // captions go one row lower, while main entity captions span both rows vertically.
        if (merge && format.isEntryentity() && !keys.isEmpty()) { // 合并表头：分录名称横向合并在其字段之上
            setCell(sheet, capRow, start, entityName, titleStyle);
            if (keys.size() > 1) {
                sheet.addMergedRegion(new CellRangeAddress(capRow, capRow, start, start + keys.size() - 1));
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            int col = start + i;
            Map<String, Object> field = fields.containsKey(key) ? fields.get(key) : describe(type, key, null);
            // ColumnSeq records the sheet column of this field for the data writer.
            field.put("ColumnSeq", col);
            format.getFields().put(key, field);
            if (impt) {
                setCell(sheet, top + 1, col, (String) field.get("InputType"), titleStyle);
                setCell(sheet, top + 2, col, Objects.toString(field.get("imptattr"), ""), titleStyle);
                setCell(sheet, top + 3, col, key, titleStyle);
            }
            String caption = StringUtils.isBlank(field.get("fieldname")) ? caption(type, key) : (String) field.get("fieldname");
            if (merge && format.isEntryentity()) {
                setCell(sheet, capRow + 1, col, caption, titleStyle);
            } else {
                setCell(sheet, capRow, col, caption, titleStyle);
                if (merge) { // 实体字段纵向合并两行
                    sheet.addMergedRegion(new CellRangeAddress(capRow, capRow + 1, col, col));
                }
            }
            // Width is 512 units per caption character with a floor of 8 characters: a 4-character
            // caption gets 4096, while a 70-character one would need 35840 and is capped at 30720.
            sheet.setColumnWidth(col, Math.min(256 * Math.max(caption.length(), 8) * 2, 30720));
        }
        // The end column is exclusive; entries are written after the entity, and the largest of
        // their end columns is returned.
        int end = start + keys.size();
        for (ExportHeaderWriterFormat entry : header.getNext()) {
            String entryKey = dataFormats.get(entry).getEnityName();
            // An entry's title comes from the entry property's display name on the parent type,
            // falling back to its key.
            end = Math.max(end, writeHeader(sheet, entry, name(type.getProperty(entryKey), entryKey), top, capRow, merge));
        }
        return end;
    }

    // 字段写入信息：Prop、InputType、PropType、基础资料引入属性（列号写表头时再定）
    private Map<String, Object> describe(EntityType type, String key, String imptattr) {
        String[] split = key.split("\\.");
        // Only the first dot-separated segment is looked up, so "org.number" is described by the
        // org property.
        DynamicProperty prop = type == null ? null : type.getProperty(split[0]);
        Map<String, Object> field = new HashMap<>(8);
        field.put("Prop", prop);
        String inputType = "varchar";
        if ("id".equals(key) || "pid".equals(key)) {
            // id and pid use their key as input type; other keys are typed by their property
            // class, and a missing property stays varchar.
            inputType = key;
        } else if (prop instanceof DecimalProp) {
            inputType = "decimal";
        } else if (prop instanceof TimeProp) {
            inputType = "time";
        } else if (prop instanceof DateProp) {
            inputType = "date";
        } else if (prop instanceof DateTimeProp) {
            inputType = "datetime";
        } else if (prop instanceof BooleanProp) {
            inputType = "boolean";
        } else if (prop instanceof LargeTextProp) {
            inputType = "largetext";
        } else if (prop instanceof MuliLangTextProp) {
            inputType = "multilang";
        } else if (prop instanceof MulComboProp || prop instanceof ComboProp) {
            inputType = "dropdownList";
            if (prop instanceof MulComboProp) {
                field.put("PropType", "MulComboProp");
            }
        } else if (prop instanceof MulBasedataProp || prop instanceof BasedataProp) {
            inputType = "basedata";
            field.put("PropType", prop instanceof MulBasedataProp ? "MulBasedataProp" : "basedata");
            // 未配置引入属性时：整个基础资料字段引入模板取编码、导出模板取名称；下级属性字段直接取其值
            String baseFormat = StringUtils.isNotBlank(imptattr) ? imptattr : split.length > 1 ? null : impt ? "number" : "name";
            // For example, key "org" without an import attribute gets "name" in an export template
            // and "number" in an import template, while "org.number" gets null.
            field.put("imptattr", baseFormat);
            field.put("baseDataFormat", baseFormat);
        }
        field.put("InputType", inputType);
        return field;
    }

    // 模板未设字段名称时的标题：字段名称，基础资料下级属性为“字段名称.属性名称”
    private static String caption(EntityType type, String key) {
        // The key is split at the first dot only, and the subproperty caption comes from the
        // basedata's complex type: "org.number" becomes org's caption, a dot, then number's
        // caption, each falling back to its text.
        String[] split = key.split("\\.", 2);
        DynamicProperty prop = type == null ? null : type.getProperty(split[0]);
        if (split.length == 1) {
            return name(prop, key);
        }
        DynamicObjectType baseType = prop instanceof BasedataProp ? ((BasedataProp) prop).getDynamicComplexPropertyType() : null;
        return name(prop, split[0]) + "." + name(baseType == null ? null : baseType.getProperty(split[1]), split[1]);
    }

    private static String name(DynamicProperty prop, String key) {
        // A missing or blank display name falls back to the given key.
        String name = prop == null || prop.getDisplayName() == null ? null : prop.getDisplayName().toString();
        return StringUtils.isBlank(name) ? key : name;
    }

    private SXSSFSheet getSheet(String sheetName) {
        // MEMS contexts look the sheet up by name; the others have a single sheet and ignore the
        // name.
        if (context instanceof WriteDataByMEMSContext) {
            return ((WriteDataByMEMSContext) context).getSheetMap().get(sheetName);
        }
        return context instanceof WriteDataBySEContext ? ((WriteDataBySEContext) context).getSheet() : ((WriteDataByMESSContext) context).getSheet();
    }

    private void setCell(SXSSFSheet sheet, int r, int c, String val, CellStyle style) {
        // Existing rows are reused because several passes write into the same header rows, such as
        // consecutive entities on one sheet.
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        SXSSFCell cell = row.createCell(c);
        cell.setCellStyle(style);
        cell.setCellValue(val);
    }
}
