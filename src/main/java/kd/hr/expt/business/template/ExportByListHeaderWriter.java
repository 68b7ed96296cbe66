/*
 * Builds the header rows of a list export in a streaming Excel sheet from the columns of the bill
 * list held by the export context. createExcelHeader first turns the list's grid view into a tree
 * of KeyValue captions. Groups and merge columns hold child lists, and leaves hold caption
 * strings. Each node carries an extend array (column type, width, alignment) and a sequence used
 * for ordering. The tree is cached in the shared WriteDataByListContext with the zero-show keys
 * and the sequence flag, and is offered to user plugins. createHeader then walks the tree depth
 * first, writing one column per leaf at a running column offset, merging group captions across
 * their children and finally merging each shallow cell down to the deepest header row.
 */
package kd.hr.expt.business.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.AvatarListColumn;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListColumnType;
import kd.bos.list.ListFieldMeta;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MergeListColumn;
import kd.bos.list.SeqColumnType;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.VoucherNoListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.UserExportPluginEngine;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.ExcelStyleUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * 导出写表头
 *
 */
public class ExportByListHeaderWriter {
    private static final Log log = LogFactory.getLog(ExportByListHeaderWriter.class);
    /**
     * Turns dots in a list field key into underscores, the form under which column widths are
     * looked up in the saved settings' cw object; for example a.b becomes a_b.
     */
    private static Pattern DotPattern = Pattern.compile("\\.");
    /**
     * Position of the column type inside every extend array; when present, the width sits at index
     * 1 and the alignment at index 2.
     */
    private static int ExtendColTypeIndex = 0;
    /**
     * Largest row count of an xlsx sheet; getRow rejects any row index at or above it.
     */
    public static final int MAX_ROW_SIZE = 1048576;

    // 导出上下文
    private WriteDataByListContext context;
    // 列偏移量，因为有的有合并列、多表头，所以不能直接用下标
    private int totalOffset = 0;
    // 表头最大行下标
    private int maxRowIndex = 0;

    /**
     * Keeps the context. totalOffset and maxRowIndex start at zero and are never reset, so one
     * writer lays out one header.
     */
    public ExportByListHeaderWriter(WriteDataByListContext context) {
        this.context = context;
    }

    /**
     * Builds captions only when the context has none yet, so a second call on the same context
     * reuses the cached tree. The plugin event fires after the captions are settled and before any
     * cell is written.
     */
    public void createExcelHeader() {
        BillList billList = context.getExportStart().getExportContext().getBillListClone();
        // Filled by prepareListHeader with the list field keys of decimal columns that show zero,
        // then stored on the context.
        Set<String> zeroShow = new HashSet<>();
        // 前端找到controls, 只去取页面上有用的字段。
        Set<String> columns = prepareListColumns(billList);
        EntityType dataEntityType = billList.getListModel().getDataEntityType();
        if (context.getFieldCaptions() == null) {
            // Captions are built from the grid view, filtered by the shown-column set and sorted
            // by sequence at every level.
            context.setFieldCaptions(prepareListHeader(billList, dataEntityType, columns, zeroShow, context.getExportStart().getExportContext().getFormView()));
            context.setZeroShow(zeroShow);
            // The first caption after sorting decides the sequence flag; an empty caption list
            // leaves the flag unset.
            KeyValue firstKeyValue = context.getFieldCaptions().isEmpty() ? null : context.getFieldCaptions().get(0);
            // The key is compared without case, so Seq or FSEQ also count.
            if (firstKeyValue != null && (firstKeyValue.key.equalsIgnoreCase("fseq") || firstKeyValue.key.equalsIgnoreCase("seq"))) {
                context.setShowSeq(true);
            }
        }
        // Maps each sheet column to the header row where its leaf or merge-column cell was
        // written, so that cell can later be stretched down to the last header row.
        Map<Integer, Integer> cellSpanRow = new HashMap<>();

        BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(context.getExportStart().getExportContext());
        args.setFieldCaptions(context.getFieldCaptions());
        UserExportPluginEngine.fireUserPluginEvent(context.getExportStart(), "beforeCreateHeaderColumn", args);

        // 写表头
        log.info("getFieldCaptions().count=" + context.getFieldCaptions().size());
        // Starts at row 0 and at column totalOffset, which is 0 on a fresh writer; afterwards
        // maxRowIndex holds the deepest header row.
        createHeader(context.getFieldCaptions(), 0, cellSpanRow);
        for (Map.Entry<Integer, Integer> entry : cellSpanRow.entrySet()) {
            int row = entry.getValue();
            int col = entry.getKey();
            // Example: with a two-level group header maxRowIndex is 1, so a plain column written
            // on row 0 is merged over rows 0 to 1. A group's children, written on row 1, need no
            // merge.
            if (maxRowIndex - row > 0) {
                // 纵向合并到表头最后一行
                mergedRowRegion(row, maxRowIndex, col, col);
            }
        }
    }

    /**
     * Writes one level of the caption tree on rowIndex and recurses into groups on the next row,
     * returning {rows spanned, columns spanned} for this level. Leaves, merge columns and dynamic
     * text columns each take one column at totalOffset. A group writes its caption at the column
     * where its first child will land, then advances totalOffset only through its children.
     * Example: captions [A, G(B, C)] from column 0 give A at (0,0), G at (0,1), B at (1,1), C at
     * (1,2), G merged over columns 1 to 2, and a return of {2, 3}.
     */
    @ExcludeFromJacocoGeneratedReport
    private int[] createHeader(List<KeyValue> captions, int rowIndex, Map<Integer, Integer> cellSpanRow) {
        // One style object is shared by every cell of this level; creatHeaderCell falls back to a
        // bordered title style only when this one is empty.
        CellStyle cellStyle = ExcelStyleUtil.getByListExportCellStyle(context.getWb());
        // span[0] counts header rows from this level down, and span[1] counts the sheet columns
        // used.
        int[] span = new int[]{1, 0};
        // Maps each caption index to its sheet column for the second pass, because totalOffset has
        // moved on by then.
        Map<Integer, Integer> newCol = new HashMap<>();
        for (int i = 0; i < captions.size(); i++) {
            KeyValue colInfo = captions.get(i);
            // A value that is not a KeyValue is a leaf caption string.
            if (!(colInfo.value instanceof KeyValue)) {// 叶子
                newCol.put(i, totalOffset);
                creatHeaderCell((String) colInfo.value, colInfo.extend, rowIndex, cellStyle);
                totalOffset++;
                span[1]++;
                continue;
            }
            // For groups and merge columns the caption is the key of the nested KeyValue, and its
            // value is the child list.
            creatHeaderCell(((KeyValue) colInfo.value).key, colInfo.extend, rowIndex, cellStyle);
            // Merge and dynamic text columns are written as a single cell, and their children are
            // not laid out as header columns. When extend is present it must hold an Integer type
            // at index 0.
            if (colInfo.extend != null && (((Integer) colInfo.extend[ExtendColTypeIndex]).intValue() == ListColumnType.MergeColumn.getValue()
                    || ((Integer) colInfo.extend[ExtendColTypeIndex]).intValue() == ListColumnType.DynamicTextList.getValue())) {// 合并字段
                newCol.put(i, totalOffset);
                totalOffset++;
                span[1]++;
                continue;
            }

            // Remembers where the group starts before the children advance totalOffset.
            int col = totalOffset;
            // Children go one row lower; their rows and columns feed this level's span.
            int[] subSpan = createHeader((List) ((KeyValue) colInfo.value).value, rowIndex + 1, cellSpanRow);
            // Depth is the deepest child plus this row, so a level with uneven groups takes the
            // largest depth.
            if (span[0] < subSpan[0] + 1) {
                span[0] = subSpan[0] + 1;
            }
            span[1] += subSpan[1];
            // A group with a single child needs no merge. With more children, its caption cell
            // spans all child columns on this row.
            if (subSpan[1] > 1) {
                mergedColRegion(rowIndex, rowIndex, col, col + Math.max(0, subSpan[1] - 1));
            }
        }

        // 因为合并单元格未处理
        // 所以需要记录本层的列与行
        for (int i = 0; i < captions.size(); i++) {
            // Second pass: only single-cell columns are recorded. Group captions are never merged
            // downward, because their children fill the rows below.
            KeyValue colInfo = captions.get(i);
            if (!(colInfo.value instanceof KeyValue)) {
                cellSpanRow.put(newCol.get(i), rowIndex);
                continue;
            }

            if (colInfo.extend != null && (((Integer) colInfo.extend[ExtendColTypeIndex]).intValue() == ListColumnType.MergeColumn.getValue()
                    || ((Integer) colInfo.extend[ExtendColTypeIndex]).intValue() == ListColumnType.DynamicTextList.getValue())) {// 合并字段
                cellSpanRow.put(newCol.get(i), rowIndex);
                continue;
            }
        }

        // Tracks the deepest row reached across all the recursion; createExcelHeader uses it as
        // the bottom of every vertical merge.
        if (maxRowIndex < rowIndex) {
            maxRowIndex = rowIndex;
        }
        return span;
    }

    /**
     * Registers a merge on the sheet and writes a cell at (lastRow, firstCol) with the top-left
     * text and a centered copy of its style. It is called only with firstRow equal to lastRow, so
     * it re-creates the group caption cell itself. Copying the style leaves the style shared with
     * other header cells unchanged.
     */
    @ExcludeFromJacocoGeneratedReport
    private void mergedColRegion(int firstRow, int lastRow, int firstCol, int lastCol) {
        SXSSFSheet sheet = context.getSheet();
        // 设置区域
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(cellRange);
        // The caption cell was written by creatHeaderCell before this call, so the row and cell
        // exist.
        Cell cell = sheet.getRow(firstRow).getCell(firstCol);
        String val = cell.getStringCellValue();
        XSSFCellStyle cellStyle = (XSSFCellStyle) cell.getCellStyle();
        cellStyle = cellStyle.copy();
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        SXSSFRow row = getRow(sheet, lastRow);
        cell = row.createCell(firstCol);
        cell.setCellValue(val);
        cell.setCellStyle(cellStyle);
    }

    /**
     * Merges one column vertically, from the row where its cell was written down to the last
     * header row, and copies that cell's text and style into the bottom row of the range. Example:
     * a plain column at (0,4) with maxRowIndex 2 is merged over rows 0 to 2, and (2,4) gets the
     * same caption.
     */
    @ExcludeFromJacocoGeneratedReport
    private void mergedRowRegion(int firstRow, int lastRow, int firstCol, int lastCol) {
        SXSSFSheet sheet = context.getSheet();
        // 设置区域
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(cellRange);
        Cell cell = sheet.getRow(firstRow).getCell(firstCol);
        String val = cell.getStringCellValue();
        CellStyle cellStyle = cell.getCellStyle();
        SXSSFRow row = getRow(sheet, lastRow);
        cell = row.createCell(firstCol);
        cell.setCellValue(val);
        cell.setCellStyle(cellStyle);
    }

    /**
     * Writes one caption at (r, totalOffset) and sets that column's width; the caller advances
     * totalOffset, not this method. Width and alignment come from extend only when it has at least
     * three entries. Group nodes, whose extend holds just the type, therefore get width 0 and the
     * default alignment.
     */
    @ExcludeFromJacocoGeneratedReport
    private void creatHeaderCell(String caption, Object[] extend, int r, CellStyle cellStyle) {
        int colWidth = 0;
        String align = "default";
        if (extend != null && extend.length >= 3) {
            colWidth = (Integer) extend[1];
            // A column of type 3 gets a width of at least 80 before scaling.
            if (extend[ExtendColTypeIndex].equals(3) && colWidth < 80) {
                colWidth = 80;
            }
            align = (String) extend[2];
        }
        // createHeader always passes the utility style; the bordered title style chosen by
        // alignment is used only if that style is empty.
        if (ObjectUtils.isEmpty(cellStyle))
        {
            cellStyle = context.getStyles().getTitleStyle(align);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
        }
        SXSSFCell cell = createCell(context.getWb(), getRow(context.getSheet(), r), totalOffset, cellStyle);
        cell.setCellValue(caption);

        // Width is in 1/256 character units: the largest of the pixel width divided by 8, the
        // caption length and 8, doubled, capped at 30720. Example: width 200 with a 4-character
        // caption gives max(25, 8) = 25, so 256 * 25 * 2 = 12800. A 70-character caption with
        // width 0 gives 35840, capped to 30720. A group caption sets this width first and its
        // first child then overwrites it, since both use the same column.
        context.getSheet().setColumnWidth(totalOffset,
                Math.min(256 * Math.max(colWidth/8, Math.max(caption.length(), 8)) * 2
                        , 30720));// 最大列宽 256*120
    }
    
    /**
     * Returns the existing row or creates it, so cells written by different calls on the same
     * header row share one row object. A row index of 1048576 or more throws a business exception
     * with the limit in its message.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        if (r >= MAX_ROW_SIZE) {
            throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。",
                HiesExportRes.ExportByListHeaderWriter_1.resId(), "hrmp-hies-export"), MAX_ROW_SIZE));
        }
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * Creates a cell in the given column of the row and applies the style.
     */
    private SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * Collects the keys of the columns currently shown in the list; these later filter the grid
     * view items. Dynamic text columns are keyed by their control key and all other columns by
     * their list field key, matching how prepareListHeader and getContainerCaption look them up.
     * Duplicate keys collapse in the set.
     */
    private Set<String> prepareListColumns(BillList billList) {
        Set<String> listColumns = new HashSet<>();
        for (IListColumn col : billList.getShowListColumns()) {
            if (col instanceof ListOperationColumn) {// 操作列不导出
                continue;
            }
            if (col instanceof DynamicTextListColumn) {
                listColumns.add(((DynamicTextListColumn) col).getKey());
            } else {
                listColumns.add(col.getListFieldKey());
            }
        }
        return listColumns;
    }

    /**
     * Builds the top-level caption list from the list's grid view container, then sorts it by
     * sequence at every level. Widths come from the user's saved setting for the form's setting
     * key, and visibility comes from the saved column settings of the bill form.
     */
    @ExcludeFromJacocoGeneratedReport
    private List<KeyValue> prepareListHeader(BillList billList, EntityType entityType, Set<String> columns, Set<String> zeroShow, IFormView view) {
        String json = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), view.getFormShowParameter().getSettingKey());
        // settings may be null; every width lookup below checks for that and falls back to 0.
        JSONObject settings = JSON.parseObject(json);
        Map<String, Boolean> userConfigColumnSettings = parseUserConfigColumnSettings(view); // 加载列配置
        // Read once and passed down, so every level applies the same sequence hiding.
        boolean hideSeq = billList.getListUserOption().isHideSeq();
        List<Control> containers = billList.getItems();
        Container gridView = null;
        String listGridViewKey = billList.getListGridViewKey();
        // There is no break, so the last item whose key equals the grid view key wins.
        for (Control c : containers) {
            if (c.getKey().equals(listGridViewKey)) {
                gridView = (Container) c;
            }
        }
        List<KeyValue> fieldCaptions = new ArrayList<>();
        // No grid view means no captions; createHeader then writes nothing and maxRowIndex stays
        // 0.
        if (null == gridView) {
            return fieldCaptions;
        }
        // 处理插件过滤的列
        List<Control> items = gridView.getItems();
        // Insertion-ordered map, so plugin columns are appended in plugin order. A later column
        // with the same key replaces the earlier value but keeps its position.
        Map<String, Control> pluginItems = new LinkedHashMap<>();
        BeforeCreateListColumnsArgs createColumns = billList.getBeforeCreateListColumnsArgs();
        if (null != createColumns) {
            for (IListColumn col : createColumns.getListColumns()) {
                // Only plugin columns with no parent, or whose parent is this grid view, are
                // taken.
                if (null == col || (null != col.getParent() && !col.getParent().getKey().equalsIgnoreCase(listGridViewKey))) {
                    continue;
                }
                Control c = (Control) col;
                pluginItems.put(c.getKey(), c);
            }
            // 页面上已有的列，不重复添加
            for (Control c : items) {
                // Items already present in the grid view win over plugin columns with the same
                // key.
                pluginItems.remove(c.getKey());
            }

            items.addAll(pluginItems.values());
        }

        // Each grid item becomes at most one top-level caption. Skipped items are operation
        // columns, invisible groups or merge columns, and groups or merge columns left with no
        // child captions.
        for (Control col : gridView.getItems()) {
            if ((Object) col instanceof ListOperationColumn) {// 操作列不导出
                continue;
            }
            if (col instanceof ListColumnGroup) {
                ListColumnGroup groupColumn = (ListColumnGroup) col;
                if (!isListColumnVisible(entityType, userConfigColumnSettings, groupColumn)) {
                    continue;
                }
                // Group children are filtered by the shown-column set.
                List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings, groupColumn.getItems(), columns, zeroShow, hideSeq);
                if (captions.isEmpty()) {
                    continue;
                }
                // 取该组内第一个有顺序的字段或者分组内层的分组
                int seq = getListColumnGroupSeq(groupColumn);
                // A group node nests its name and child list in an inner KeyValue. Both levels
                // carry the group type and the first-field sequence; sort uses the outer sequence
                // at this level.
                fieldCaptions.add(new KeyValue(groupColumn.getKey(), new KeyValue("" + groupColumn.getName(), captions,
                        new Object[]{ListColumnType.ListColumnGroup.getValue()}, Integer.valueOf(seq)),
                        new Object[]{ListColumnType.ListColumnGroup.getValue()}, Integer.valueOf(seq)));
            } else if (col instanceof MergeListColumn) {//合并字段无分组
                MergeListColumn mergeColumn = (MergeListColumn) col;
                if (!isListColumnVisible(entityType, userConfigColumnSettings, mergeColumn)) {
                    continue;
                }
                // Children of a merge column are not filtered by the shown-column set, since null
                // is passed.
                List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings, mergeColumn.getItems(), null, zeroShow, hideSeq);
                if (captions.isEmpty()) {
                    continue;
                }
                // 合并列的宽度优先取用户设置，否则按标题每字16像素估算
                JSONObject widthObj = (settings != null && mergeColumn.getParent() != null) ? settings.getJSONObject(mergeColumn.getParent().getKey()) : null;
                widthObj = (widthObj != null) ? widthObj.getJSONObject("cw") : null;
                int mLen = (widthObj != null) ? widthObj.getIntValue(
                        DotPattern.matcher(mergeColumn.getListFieldKey()).replaceAll("_")) : 0;
                // Example: with no saved width and child captions Name and Code, mLen is 4 * 16 +
                // 4 * 16 = 128. creatHeaderCell turns this into 128 / 8 = 16 characters before
                // doubling.
                if (mLen == 0) {
                    for (KeyValue m : captions) {
                        if (m.value instanceof String) {
                            mLen += (((String) m.value).length() * 16);
                        }
                    }
                }
                fieldCaptions.add(new KeyValue(mergeColumn.getListFieldKey(), new KeyValue("" + mergeColumn.getCaption(),
                        captions, new Object[]{ListColumnType.MergeColumn.getValue(), mLen, "default"}, mergeColumn.getSeq()),
                        new Object[]{ListColumnType.MergeColumn.getValue(), mLen, "default"}, mergeColumn.getSeq()));
            } else if (col instanceof IListColumn) {
                // Dynamic text columns are matched by control key, the same key prepareListColumns
                // stored for them.
                String fieldKey = ((IListColumn) col).getListFieldKey();
                if ((Object) col instanceof DynamicTextListColumn) {
                    fieldKey = col.getKey();
                }
                // 不取隐藏列，columns为null时不过滤
                if (columns != null && !columns.contains(fieldKey)) {
                    continue;
                }
                KeyValue caption = buildFieldCaption(entityType, (IListColumn) col, settings, userConfigColumnSettings, zeroShow, hideSeq);
                if (caption != null) {
                    fieldCaptions.add(caption);
                }
            }
        }
        // Sorting after all captions are built interleaves top-level groups, merge columns and
        // plain columns by sequence rather than by grid order.
        sort(fieldCaptions);
        return fieldCaptions;
    }

    /**
     * Sorts captions by seq in place, with nulls last, and recurses into the child lists of groups
     * and merge columns. List.sort is stable, so equal sequences keep their grid order. Dynamic
     * text columns are not re-sorted, so their field keys stay in the order of the column's field
     * metas.
     */
    private void sort(List<KeyValue> fieldCaptions) {
        fieldCaptions.sort((c1, c2) -> {
            if (c1.seq == null && c2.seq == null) return 0;
            if (c1.seq == null) return 1;
            if (c2.seq == null) return -1;
            return c1.seq.compareTo(c2.seq);
        });

        for (KeyValue sub : fieldCaptions) {
            Object subValue = sub.value;
            if (!(subValue instanceof KeyValue)) {
                continue;
            }
            KeyValue castKeyValue = (KeyValue) subValue;
            if (!(castKeyValue.value instanceof List)
                    || (sub.extend != null
                    && ListColumnType.DynamicTextList.getValue() == ((Integer) sub.extend[ExtendColTypeIndex]))) {
                continue;
            }

            sort((List<KeyValue>) (castKeyValue.value));
        }
    }

    /**
     * Turns one list column into a leaf caption or, for dynamic text columns, a one-cell node;
     * returns null when the column must not be exported. Leaves carry extend {column type, saved
     * width or 0, alignment} and the column's sequence. Widths are read from the saved settings
     * under the parent's key, then its cw object, then the list field key with dots turned into
     * underscores. Decimal columns that show zero also add their list field key to zeroShow.
     */
    @ExcludeFromJacocoGeneratedReport
    private static KeyValue buildFieldCaption(EntityType entityType, IListColumn listColumn, JSONObject settings,
                                              Map<String, Boolean> userConfigColumnSettings, Set<String> zeroShow, boolean hideSeq) {
        // Operator precedence groups the first two conditions: the entity sequence column is
        // dropped only when the user hides the sequence, while avatar columns are always dropped.
        if (listColumn.getSeqColType() == SeqColumnType.EntitySeq && hideSeq || listColumn instanceof AvatarListColumn) { // 序号、头像列不导出；不在可见的配置，不导出
            return null;
        }
        if (!isListColumnVisible(entityType, userConfigColumnSettings, (Control) listColumn)) {
            return null;
        }
        Object[] extend;
        JSONObject widthObj = (settings != null && listColumn.getParent() != null) ? settings.getJSONObject(listColumn.getParent().getKey()) : null;
        widthObj = (widthObj != null) ? widthObj.getJSONObject("cw") : null;
        if (listColumn instanceof DynamicTextListColumn) {
            DynamicTextListColumn txtListColumn = (DynamicTextListColumn) listColumn;
            // Each field of the dynamic text column becomes a child with an empty caption;
            // createHeader writes only the column caption, as one cell.
            List<KeyValue> items = new ArrayList<>(10);
            for (ListFieldMeta listFld : txtListColumn.getListFieldMetas()) {
                KeyValue keyValue = new KeyValue(listFld.getKey(), "");
                items.add(keyValue);
            }
            return new KeyValue(txtListColumn.getKey(), new KeyValue("" + txtListColumn.getCaption(), items,
                    new Object[]{ListColumnType.DynamicTextList.getValue()}, Integer.valueOf(txtListColumn.getSeq())),
                    new Object[]{ListColumnType.DynamicTextList.getValue()}, Integer.valueOf(txtListColumn.getSeq()));
        } else if (listColumn instanceof TemplateTextListColumn) {
            TemplateTextListColumn templateTextColumn = (TemplateTextListColumn) listColumn;
            // A missing key or caption is filled in on the column object itself, so later readers
            // of this column see these defaults too.
            if (templateTextColumn.getListFieldKey() == null) {
                templateTextColumn.setListFieldKey("templatetext");
            }
            if (templateTextColumn.getCaption() == null) {
                templateTextColumn.setCaption(new LocaleString(ResManager.loadKDString("模式文本列", HiesExportRes.ExportByListHeaderWriter_2.resId(), "hrmp-hies-export")));
            }
            extend = new Object[]{templateTextColumn.getColType(), widthObj == null ? 0
                    : widthObj.getIntValue(DotPattern.matcher(
                    templateTextColumn.getListFieldKey()).replaceAll("_")),
                    templateTextColumn.getTextAlign()};
            return new KeyValue(templateTextColumn.getListFieldKey(), "" + templateTextColumn.getCaption(), extend, Integer.valueOf(templateTextColumn.getSeq()));
        } else if (listColumn instanceof VoucherNoListColumn) {
            VoucherNoListColumn voucherNo = (VoucherNoListColumn) listColumn;
            return new KeyValue(voucherNo.getKey(), "" + voucherNo.getCaption(),
                    new Object[]{ListColumnType.VoucherNo.getValue(), widthObj == null ? 0 : widthObj
                            .getIntValue(DotPattern.matcher(voucherNo.getKey()).replaceAll("_")),
                            voucherNo.getTextAlign()}, Integer.valueOf(voucherNo.getSeq()));
        } else {
            // zeroShow
            if (listColumn instanceof DecimalListColumn) {
                if (((DecimalListColumn) listColumn).isZeroShow()) {
                    zeroShow.add(listColumn.getListFieldKey());
                }
            }
            int colType = listColumn.getColType();
            if (listColumn instanceof ListColumn) {
                IDataEntityProperty prop = ((ListColumn) listColumn).getSrcFieldProp();
                // A source property whose client type is number overrides the column type with 2.
                // This holds for a plain field, and for a base data field when checked for this
                // list field key.
                if (prop != null
                        && ((prop instanceof FieldProp
                        && "number".equals(((FieldProp) prop).getClientType())) || (prop instanceof BasedataProp
                        && "number".equals(((BasedataProp) prop).getClientType(listColumn.getListFieldKey()))))) {
                    colType = 2;
                }
            }
            // Width is 0 when nothing is saved; creatHeaderCell then derives the width from the
            // caption length.
            return new KeyValue(listColumn.getListFieldKey(), "" + listColumn.getCaption(), new Object[]{colType,
                    widthObj == null ? 0 : widthObj.getIntValue(DotPattern.matcher(listColumn.getListFieldKey()).replaceAll("_")),
                    getAlign(listColumn)}, Integer.valueOf(listColumn.getSeq()));
        }
    }

    /**
     * Keeps an explicit alignment. A blank or default one on a plain list column is derived from
     * the source property: combo gives center, date time gives left, decimal gives right. Any
     * other case returns the value as found, possibly blank or default.
     */
    private static String getAlign(IListColumn listColumn) {
        String align = listColumn.getTextAlign();
        if ((StringUtils.isBlank(align) || "default".equalsIgnoreCase(align)) && listColumn instanceof ListColumn) {
            if (((ListColumn) listColumn).getSrcFieldProp() instanceof ComboProp) {
                align = "center";
            } else if (((ListColumn) listColumn).getSrcFieldProp() instanceof DateTimeProp) {
                align = "left";
            } else if (((ListColumn) listColumn).getSrcFieldProp() instanceof DecimalProp) {
                align = "right";
            }
        }
        return align;
    }

    /**
     * A group's sequence is that of its first item only, descending through nested groups, not the
     * minimum over all items. An empty group, or a first item of another kind, gives
     * Integer.MAX_VALUE, placing the group after all numbered captions. Example: a group whose
     * items are a subgroup starting with sequence 5, then a column with sequence 2, gets 5.
     */
    @ExcludeFromJacocoGeneratedReport
    private static int getListColumnGroupSeq(ListColumnGroup groupColumn) {
        List<Control> groupColumnItems = groupColumn.getItems();
        if (CollectionUtils.isEmpty(groupColumnItems)) {
            return Integer.MAX_VALUE;
        }
        // 取分组第一个字段的sequence
        Control control = groupColumnItems.get(0);
        if (control instanceof IListColumn) {
            return ((IListColumn) control).getSeq();
        } else if (control instanceof ListColumnGroup) {
            return getListColumnGroupSeq((ListColumnGroup) control);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Recursive counterpart of the loop in prepareListHeader for items inside a group or merge
     * column; it returns captions in item order and sort orders them later. Unlike the top level,
     * a nested group's inner KeyValue carries no extend, and a nested merge column must also have
     * its list field key in the shown-column set.
     */
    @ExcludeFromJacocoGeneratedReport
    private static List<KeyValue> getContainerCaption(EntityType entityType, JSONObject settings,
                                                      Map<String, Boolean> userConfigColumnSettings, List<Control> items, Set<String> columns,
                                                      Set<String> zeroShow, boolean hideSeq) {
        List<KeyValue> itemCaptions = new ArrayList<>();
        for (Control c : items) {
            if ((Object) c instanceof ListOperationColumn) {
                continue;
            }
            if (c instanceof ListColumnGroup) {
                ListColumnGroup groupColumn = (ListColumnGroup) c;
                if (!isListColumnVisible(entityType, userConfigColumnSettings, groupColumn)) {
                    continue;
                }
                List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings, groupColumn.getItems(), columns, zeroShow, hideSeq);
                if (captions.isEmpty()) {
                    continue;
                }
                int seq = getListColumnGroupSeq(groupColumn);
                // Only the outer node carries the group type, and createHeader and sort both read
                // that outer extend.
                KeyValue groupCaption = new KeyValue(groupColumn.getKey(), new KeyValue("" + groupColumn.getName(), captions, seq),
                        new Object[]{ListColumnType.ListColumnGroup.getValue()}, Integer.valueOf(seq));
                itemCaptions.add(groupCaption);
            } else if (c instanceof MergeListColumn) {
                MergeListColumn mergeColumn = (MergeListColumn) c;
                if (!isListColumnVisible(entityType, userConfigColumnSettings, mergeColumn)) {
                    continue;
                }
                // 不取隐藏列
                if (!columns.contains(((IListColumn) c).getListFieldKey())) {
                    continue;
                }
                List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings, mergeColumn.getItems(), null, zeroShow, hideSeq);
                if (captions.isEmpty()) {
                    continue;
                }
                // 合并列的宽度优先取用户设置，否则按标题每字16像素估算
                JSONObject widthObj = (settings != null && mergeColumn.getParent() != null) ? settings.getJSONObject(mergeColumn.getParent().getKey()) : null;
                widthObj = (widthObj != null) ? widthObj.getJSONObject("cw") : null;
                int mLen = (widthObj != null) ? widthObj.getIntValue(
                        DotPattern.matcher(mergeColumn.getListFieldKey()).replaceAll("_")) : 0;
                if (mLen == 0) {
                    for (KeyValue m : captions) {
                        if (m.value instanceof String) {
                            mLen += (((String) m.value).length() * 16);
                        }
                    }
                }
                KeyValue mergeCaption = new KeyValue(mergeColumn.getListFieldKey(), new KeyValue("" + mergeColumn.getCaption(),
                        captions, new Object[]{ListColumnType.MergeColumn.getValue(), mLen, "default"}, mergeColumn.getSeq()),
                        new Object[]{ListColumnType.MergeColumn.getValue(), mLen, "default"}, mergeColumn.getSeq());
                itemCaptions.add(mergeCaption);
            } else if (c instanceof IListColumn) {
                IListColumn listColumn = (IListColumn) c;
                String fieldKey = listColumn.getListFieldKey();
                if ((Object) c instanceof DynamicTextListColumn) {
                    fieldKey = c.getKey();
                }
                // 不取隐藏列
                if (columns != null && !columns.contains(fieldKey)) {
                    continue;
                }
                KeyValue caption = buildFieldCaption(entityType, (IListColumn) c, settings, userConfigColumnSettings, zeroShow, hideSeq);
                if (caption != null) {
                    itemCaptions.add(caption);
                }
            }
        }
        return itemCaptions;
    }

    /**
     * Decides visibility in three steps. A saved user setting for the column's key wins outright.
     * Otherwise the column's own visible value is interpreted as for a non-lookup list. A column
     * visible by that value may still be hidden by its own rules for the entity type; groups have
     * no such rule here.
     */
    @SuppressWarnings("deprecation")
    @ExcludeFromJacocoGeneratedReport
    private static boolean isListColumnVisible(EntityType entityType, Map<String, Boolean> userConfigColumnSettings, Control listColumn) {
        String listFieldKey = null;
        int visibleValue = 0;
        if (listColumn instanceof IListColumn) {
            listFieldKey = ((IListColumn) listColumn).getListFieldKey();
            // A column without a list field key falls back to its control key for the settings
            // lookup.
            if (listFieldKey == null) {
                listFieldKey = listColumn.getKey();
            }
            visibleValue = ((IListColumn) listColumn).getVisible();
        } else if (listColumn instanceof MergeListColumn) {
            listFieldKey = ((MergeListColumn) listColumn).getListFieldKey();
            visibleValue = ((MergeListColumn) listColumn).getVisible();
        } else if (listColumn instanceof ListColumnGroup) {
            listFieldKey = ((ListColumnGroup) listColumn).getKey();
            visibleValue = ((ListColumnGroup) listColumn).getVisible();
        }
        // 如果配置了显示，则取配置项的显示
        Boolean configColumnVisible = userConfigColumnSettings != null ? userConfigColumnSettings.get(listFieldKey) : null;
        // A saved false hides the column even if its own value shows it, and a saved true shows it
        // even if its hidden rules would hide it.
        if (configColumnVisible != null) {
            return configColumnVisible;
        }
        // 默认值处理
        boolean listColumnVisible = ViewCommonUtil.getListColumnVisible(true, false, visibleValue);
        if (!listColumnVisible) {
            return false;
        }
        // 特殊的隐藏处理
        boolean lisColumnHidden = false;
        if (listColumn instanceof IListColumn) {
            lisColumnHidden = ((IListColumn) listColumn).isListColumnHidden(entityType, true, false);
        } else if (listColumn instanceof MergeListColumn) {
            lisColumnHidden = ((MergeListColumn) listColumn).isListColumnHidden(entityType, true, false);
        } else if (listColumn instanceof ListColumnGroup) {
            // 分组本身不做隐藏处理
        }
        return listColumnVisible && !lisColumnHidden;
    }

    /**
     * The view must be a list view opened with a list show parameter; the flag feeds the
     * visibility rule applied to saved settings.
     */
    private static boolean isLookup(IFormView view) {
        IListView listView = (IListView) view;
        ListShowParameter listShowParameter = (ListShowParameter) listView.getFormShowParameter();
        return listShowParameter.isLookUp();
    }

    /**
     * 获取列配置
     */
    @ExcludeFromJacocoGeneratedReport
    private static List<Map<String, Object>> getListFieldsControlColumns(IFormView view) {
        // Saved column settings are stored per user under the bill form id, a different key from
        // the width settings read in prepareListHeader. A blank setting gives an empty list, so no
        // user override applies.
        String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), ((IListView) view).getBillFormId());
        if (StringUtils.isNotBlank(setting)) {
            return SerializationUtils.fromJsonStringToList(setting, Map.class);
        }
        return new ArrayList<>();
    }

    /**
     * 获取列配置（转换成Map<FieldKey, 是否显示>）
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Boolean> parseUserConfigColumnSettings(IFormView view) {
        // Flattens the saved column tree into a map from list field key to visibility, in
        // encounter order; a key seen twice keeps the last value.
        Map<String, Boolean> userConfigColumnSettings = new LinkedHashMap<>();
        for (Map<String, Object> listFieldsControlColumn : getListFieldsControlColumns(view)) {
            parseUserConfigColumnSetting(userConfigColumnSettings, listFieldsControlColumn, view);
        }
        return userConfigColumnSettings;
    }

    /**
     * 自递归处理列配置
     */
    @SuppressWarnings("deprecation")
    @ExcludeFromJacocoGeneratedReport
    private void parseUserConfigColumnSetting(Map<String, Boolean> userConfigColumnSettings, Map<String, Object> listFieldsControlColumn, IFormView view) {
        // Each entry must hold visible as integer text and a listFieldKey. Nested entries under
        // items are handled the same way, depth first, after their parent.
        int visibleValue = Integer.parseInt(listFieldsControlColumn.get("visible").toString());
        userConfigColumnSettings.put(listFieldsControlColumn.get("listFieldKey").toString(), ViewCommonUtil.getListColumnVisible(true, isLookup(view), visibleValue));
        if (listFieldsControlColumn.containsKey("items") && listFieldsControlColumn.get("items") instanceof List) {
            List<Map> items = (List<Map>) listFieldsControlColumn.get("items");
            for (Map item : items) {
                parseUserConfigColumnSetting(userConfigColumnSettings, item, view);
            }
        }
    }
}
