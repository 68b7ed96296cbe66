/*
 * Turns one batch of bill-list rows into lists of cell values for export, one inner list per data
 * row and cells in the order of the context's field captions. formatRows walks the rows and sends
 * each caption down one of three paths: dynamic-text template, single column, or complex (nested
 * or merged) column. Each path reads the raw value from the row first and falls back to the list's
 * precomputed format data at the same row index. Each cell then loses control characters, passes
 * field-control and desensitization checks, and is blanked when its header or entry row was
 * already written. The shared context carries the mutable state: idSetMap holds the header and
 * entry ids written so far, and fileFirstRow marks the first row; addIdSets must run after a row's
 * cells are built so that only earlier rows cause blanking.
 */
package kd.hr.expt.business.template;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.DynamicTextListField;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.datamodel.VoucherNoListField;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.AmountColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.BigIntColumnDesc;
import kd.bos.entity.list.column.BooleanColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.entity.list.column.FlexColumnDesc;
import kd.bos.entity.list.column.IconColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.list.column.MulBaseDataColumnDesc;
import kd.bos.entity.list.column.NumberColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.list.column.TimeColumnDesc;
import kd.bos.entity.list.column.VoucherNoColumnDesc;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.list.ListColumnType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.FieldControlRule;
import kd.hr.expt.common.dto.ExportContext;
import kd.hr.expt.common.dto.ListExportBillData;
import kd.hr.expt.common.dto.WriteDataByListContext;
import kd.hr.expt.common.enu.HiesExportRes;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.SensitiveFiledUtil;

/**
 * 单据列表导出，写数据
 */
public class ExportByListConvertWriteData {
    /**
     * Only canFillParent writes to this log, recording the failure before it is replaced by a
     * business exception.
     */
    private static Log log = LogFactory.getLog(ExportByListConvertWriteData.class);
    /**
     * 数值字段格式化结果数组中格式化值的下标
     */
    private static int DecimalValueIndex = 1;

    /**
     * Date, date-time and time cells can arrive as a two-element array; these take element 0,
     * whereas numeric cells take element 1.
     */
    private static int DateTimeValueIndex = 0;

    /**
     * Slot in KeyValue.extend that holds the column-type code, compared with ListColumnType values
     * such as VoucherNo, DynamicTextList and MergeColumn.
     */
    private static int ExtendColTypeIndex = 0;

    /**
     * Matches characters in the Unicode "other" category (control, format, private-use and
     * similar) that are not whitespace, so tabs and line breaks stay; string cells have these
     * characters removed.
     */
    private static Pattern IgnoreStringPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");
    /**
     * Read for export settings and also written, through fileFirstRow and idSetMap, which keep
     * their state from row to row.
     */
    private WriteDataByListContext context;
    /**
     * Rows, the list's precomputed per-row format data, and the map from caption key to ListField
     * for this batch.
     */
    private ListExportBillData data;

    public ExportByListConvertWriteData(ListExportBillData data, WriteDataByListContext context) {
        this.context = context;
        this.data = data;
    }

    /**
     * 写列表数据
     */
    @ExcludeFromJacocoGeneratedReport
    public List<List<Object>> formatRows() {
        // Supplies the main entity type, whose main-org property and form id the formatting needs.
        ExportContext exportContext = context.getExportStart().getExportContext();
        Set<String> zeroShow = context.getZeroShow();
        List<List<Object>> dataRows = new ArrayList<>();
        List<FormatRowData> formatRowDatas = data.getRows().getFormatRowDatas();
        Map<String, ListField> fieldMapping = data.getFieldMapping();
        boolean stripTrailingZeros = context.isStripTrailingZeros();

        // Row position used to index formatRowDatas, which must line up with the row collection
        // position by position; it rises by exactly one per row.
        int i = 0;
        FormatObject format = context.getFormat();
        String mainOrg = exportContext.getMainEntityType().getMainOrg();
        for (DynamicObject row : data.getRows().getCollection()) {
            NumberFormatProvider numFormat = data.getRows().getNumberFormatProvider();
            // Stays 0 when the entity has no main org or the row carries no org object; the 0 is
            // still passed on to pick a field-control rule.
            long mainOrgId = 0;
            if (StringUtils.isNotBlank(mainOrg) && containsMainOrg(mainOrg, row)) {
                // The org's primary key is cast straight to long, so it must be a Long.
                mainOrgId = (long) row.getDynamicObject(mainOrg).getPkValue();
            }
            FieldControlRule fieldControlRule = SensitiveFiledUtil.getFieldControlRule(mainOrgId, context.getFieldControlRules());
            // A caption can add several cells here, because list values from complex columns are
            // flattened into the row.
            List<Object> rowData = new LinkedList<>();
            // Caption order sets column order; each caption adds zero, one or several cells.
            for (KeyValue kv : context.getFieldCaptions()) {
                ListField listField = fieldMapping.get(kv.key);
                Object value = null;
                // 处理凭证号列
                if (listField == null && kv.extend != null && kv.extend.length > 0 && (Integer) kv.extend[ExtendColTypeIndex] == ListColumnType.VoucherNo.getValue()) {
                    listField = fieldMapping.get("$vouchernolistcolumn$");
                }

                //动态文本列
                if (listField == null && kv.extend != null && kv.extend.length > 0 && (Integer) kv.extend[ExtendColTypeIndex] == ListColumnType.DynamicTextList.getValue()) {
                    value = "";
                } else if (listField instanceof DynamicTextListField) {
                    String formatExp = ((DynamicTextListField) listField).getFormatExpression();
                    value = formatDynamicTextListColumn(exportContext.getMainEntityType(), formatRowDatas, format, numFormat, zeroShow, kv, fieldMapping, row, i, formatExp, stripTrailingZeros);
                } else if (listField != null) {
                    /**.有些数值、日期字段不再是直接用dr中的value，按照列表格式模板中的字段来进行格式化**/
                    value = formatNormalColumn(exportContext.getMainEntityType(), formatRowDatas, format, numFormat, zeroShow, kv, listField, row, i, stripTrailingZeros);
                } else if (kv.value instanceof KeyValue) {
                    // Complex columns return a list: one value per leaf column, or a one-element
                    // list for a merged column.
                    value = formatComplexColumn(exportContext.getMainEntityType(), formatRowDatas, format, numFormat, zeroShow, kv, fieldMapping, row, i, stripTrailingZeros);
                } else {
                    // A caption with no field and no sub-columns adds no cell at all.
                    continue;
                }
                if (value instanceof String) {
                    // Only String values are cleaned; lists and numeric objects pass through
                    // unchanged.
                    value = IgnoreStringPattern.matcher((CharSequence) value).replaceAll("");
                }
                // Field control is checked on the part of the key before the first dot, so
                // "entry.qty" is checked as "entry".
                boolean canExport = SensitiveFiledUtil.isCanExport(fieldControlRule, kv.key.split("\\.")[0]);
                value = SensitiveFiledUtil.tryDeSensitiveValue(row, kv, listField, value, canExport, context.getSensitiveArgs(), exportContext.getMainFormId());
                // Blanks values that repeat a header or entry row already written, unless
                // fill-parent mode is on.
                value = canFillParent(exportContext.getMainEntityType(), kv, listField, row, value, fieldMapping);
                fillRowData(rowData, value);
            }
            dataRows.add(rowData);
            i++;

            // Ids are recorded only after the row's cells are built, so the row is compared with
            // earlier rows and never with itself.
            addIdSets(exportContext.getMainEntityType(), row);

            // 仅用于第一行为父行的场景
            if (context.isFileFirstRow()) {
                context.setFileFirstRow(false);
            }
        }
        return dataRows;
    }

    /**
     * Records, for every non-subentry entity of the main type, the id this row belongs to: the
     * header uses the row's primary key, and entries use their "entryName.pkName" column when the
     * row type has it. Nothing is recorded in fill-parent mode, because then nothing is blanked.
     */
    @ExcludeFromJacocoGeneratedReport
    private void addIdSets(MainEntityType listEntityType, DynamicObject row) {
        if (context.getExportStart().getExportContext().isFillParent()) {
            return;
        }

        // 所有实体
        Map<String, EntityType> allEntities = listEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            // Subentry ids are never recorded; existParentRow never blanks subentry fields either.
            if (entityTypeEntry.getValue() instanceof SubEntryType) {
                continue;
            }
            if (entityTypeEntry.getValue() instanceof EntryType) {
                // For an entry named "entryentity" with key "id", this reads the row column
                // "entryentity.id".
                String pkName = entityTypeEntry.getValue().getName() + "." + entityTypeEntry.getValue().getPrimaryKey().getName();
                // The row may not include that entry's key column, and then no id is recorded for
                // the entry.
                if (null != row.getDataEntityType().getProperties().get(pkName)) {
                    addIdSet(entityTypeEntry.getValue().getName(), row.get(pkName));
                }
            } else {
                if (row.getPkValue() != null) {
                    addIdSet(entityTypeEntry.getValue().getName(), row.getPkValue());
                }
            }
        }
    }

    private void addIdSet(String entityName, Object id) {
        // Each entity's set is created on first use; a repeated id adds nothing new.
        context.getIdSetMap().computeIfAbsent(entityName, s -> new HashSet<>()).add(id);
    }

    /**
     * A list value, such as the result of a complex column, is spread into separate cells; any
     * other value fills one cell.
     */
    @ExcludeFromJacocoGeneratedReport
    private void fillRowData(List<Object> rowData, Object value) {
        // if value is entry col list, addall
        if (SensitiveFiledUtil.isInstanceofList(value)) {
            rowData.addAll((List<?>) value);
        } else {
            rowData.add(value);
        }
    }

    /**
     * 判断是否需要填充父级数据
     *
     * @param mainEntityType 主实体
     * @param keyValue 字段 key
     * @param listField 字段
     * @param row 一行数据
     * @param value 原始值
     * @return 新值
     */
    @ExcludeFromJacocoGeneratedReport
    private Object canFillParent(MainEntityType mainEntityType, KeyValue keyValue, ListField listField, DynamicObject row, Object value, Map<String, ListField> fieldMapping) {
        try {
            // Values stay untouched in fill-parent mode, for the two sequence keys, and for
            // voucher-number columns.
            if (context.getExportStart().getExportContext().isFillParent() || "seq".equals(keyValue.key) || "fseq".equals(keyValue.key) || listField instanceof VoucherNoListField) {
                return value;
            }
            // For a complex caption, each sub-column is checked with its own ListField, and the
            // result replaces the element at the same position.
            if (keyValue.value instanceof KeyValue) {
                for (int i = 0; i < ((List<KeyValue>) ((KeyValue) keyValue.value).value).size(); i++) {
                    Object tmpVal;
                    boolean isList = value instanceof List;
                    // 是不是List，需要进行判断
                    if (isList) {
                        // A merged column comes as an immutable singleton list, so every
                        // sub-column reads element 0 and a new singleton is built. Once any
                        // sub-column blanks it, later sub-columns receive "" and the merged cell
                        // stays blank.
                        if ("java.util.Collections$SingletonList".equals(value.getClass().getName())) {
                            tmpVal = ((List<?>) value).get(0);
                        } else {
                            // For a plain list, position i is assumed to match the i-th
                            // sub-column.
                            tmpVal = ((List<?>) value).get(i);
                        }
                    } else {
                        tmpVal = value;
                    }

                    Object obj = canFillParent(mainEntityType, ((List<KeyValue>) ((KeyValue) keyValue.value).value).get(i), fieldMapping.get(((List<KeyValue>) ((KeyValue) keyValue.value).value).get(i).key), row, tmpVal, fieldMapping);

                    if (isList) {
                        if ("java.util.Collections$SingletonList".equals(value.getClass().getName())) {
                            value = Collections.singletonList(obj);
                        } else {
                            ((List<Object>) value).set(i, obj);
                        }
                    } else {
                        value = obj;
                    }
                }
            }
            // Complex captions have no ListField of their own, so only their sub-columns get this
            // check; dynamic-text fields are never blanked.
            if (null != listField && !(listField instanceof DynamicTextListField)) {
                boolean existParentRow = existParentRow(mainEntityType, listField, row);
                if (existParentRow) {
                    value = "";
                }
            }
            return value;
        } catch (Throwable e) {
            // Any error is logged, and a business exception with a localized "export failed, check
            // the log" message is thrown instead.
            log.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("导出失败，请查日志分析。", HiesExportRes.ExportByListConvertWriteData_1.resId(), "hrmp-hies-export", new Object[0])));
        }
    }

    /**
     * 判断是否存在父行，存在父行的场景下不填充父数据
     *
     * @param listField 字段
     * @param row 行数据
     * @return 是否存在父
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean existParentRow(MainEntityType mainEntityType, ListField listField, DynamicObject row) {
        // The first row of a file has no earlier row, so nothing in it is blanked.
        if (context.isFileFirstRow()) {
            return false;
        }
        // Holds only ids from rows already written, since addIdSets runs after each row's cells.
        Map<String, Set<Object>> idSetMap = context.getIdSetMap();
        // 非 seq 且非单据头字段，或单据头主键已导出过时，再按所属实体判断是否存在父行
        if (!listField.isSeq() && !(listField.getSrcFieldProp().getParent() instanceof BillEntityType)
                || idSetMap.get(mainEntityType.getName()) != null && idSetMap.get(mainEntityType.getName()).contains(row.getPkValue())) {
            // Subentry fields are never blanked.
            if (listField.getSrcFieldProp().getParent() instanceof SubEntryType) {
                return false;
            }
            // Example: header 1 with entries 10 and 11 on two rows. On the second row the header
            // fields blank because id 1 is recorded, but entry fields stay because id 11 is not
            // yet recorded.
            if (listField.getSrcFieldProp().getParent() instanceof EntryType) {
                String name = listField.getSrcFieldProp().getParent().getName();
                Object id = row.get(listField.getSrcFieldProp().getParent().getName() + "." + listField.getSrcFieldProp().getParent().getPrimaryKey().getName());
                if (idSetMap.get(name) == null || !idSetMap.get(name).contains(id)) {
                    return false;
                }
            }
            // A header field whose header id is recorded ends here, and so does a field whose
            // parent is neither a bill header nor an entry type.
            return true;
        }
        // Reached by header or sequence fields whose header id has not been written yet.
        return false;
    }


    /**
     * 格式化复合列（含合并列）的值
     */
    @ExcludeFromJacocoGeneratedReport
    private static List<Object> formatComplexColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue kv, Map<String, ListField> fieldMapping, DynamicObject row, int i, boolean stripTrailingZeros) {

        // Leaf values are collected in sub-column order, and nested complex columns are flattened
        // into the same list.
        List<Object> values = new ArrayList<>();
        // Each sub-column is tried as a dynamic-text field first, then as a nested complex column;
        // otherwise convertValue adds at most one value.
        for (KeyValue k : (List<KeyValue>) ((KeyValue) kv.value).value) {
            Object dynamicText = getDynamicText(listEntityType, formatRowDatas, format, numFormat, zeroShow, k, fieldMapping, row, i, stripTrailingZeros);
            if (dynamicText != null) {
                values.add(dynamicText);
            } else if (k.value instanceof KeyValue) {
                List<Object> subValues = formatComplexColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, k, fieldMapping, row, i, stripTrailingZeros);
                values.addAll(subValues);
            } else {
                convertValue(listEntityType, formatRowDatas, format, numFormat, k, row, fieldMapping, values, zeroShow, i, stripTrailingZeros);

            }
        }
        // A merged column joins its non-blank values with one space into a one-element list, e.g.
        // ["Zhang", "", "Wei"] becomes ["Zhang Wei"].
        if (kv.extend != null && ListColumnType.MergeColumn.getValue() == (Integer) kv.extend[ExtendColTypeIndex]) {
            StringBuilder sb = new StringBuilder();
            for (Object v : values) {
                if (StringUtils.isNotBlank(v)) {
                    if (sb.length() != 0) {
                        sb.append(' ');
                    }
                    sb.append(v);
                }
            }
            return Collections.singletonList(sb.toString());
        }
        // Not merged: one element per leaf, except leaves with no ListField, which convertValue
        // skips.
        return values;
    }

    /**
     * Adds at most one formatted value for sub-column k: the value from the raw row data when that
     * is non-null, otherwise the list's precomputed format data for row i. Each appended value
     * passes desensitization first.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void convertValue(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, KeyValue k, DynamicObject row, Map<String, ListField> fieldMapping, List<Object> values, Set<String> zeroShow, int i, boolean stripTrailingZeros) {

        ListField listField = fieldMapping.get(k.key);
        // A sub-column with no mapped field adds nothing, so the list gets shorter.
        if (listField == null) {
            return;
        }
        AbstractColumnDesc col = listField.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(), SensitiveFiledUtil.isSpecialFormat(listField));
        col.setUserFormat(format);
        // Zero display is decided per column key from the context's zeroShow set.
        Object value = formatExportValue(row, col, numFormat, zeroShow.contains(k.key), stripTrailingZeros);
        if (value != null) {
            value = SensitiveFiledUtil.checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
            values.add(value);
            return;
        }
        // Assumes the precomputed format data has an entry for this key at row i.
        value = formatRowDatas.get(i).get(k.key).getFieldValue();
        if (StringUtils.isBlank(value)) {
            value = SensitiveFiledUtil.checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
            values.add(value);
            return;
        }

        // A base-data column is replaced by the column it refers to, so the numeric and date
        // checks below see the real value type.
        if (col instanceof BaseDataColumnDesc) {
            col = ((BaseDataColumnDesc) col).getColumnDesc();
        }
        if (col instanceof DecimalColumnDesc || col instanceof AmountColumnDesc || col instanceof BigIntColumnDesc || col instanceof IntegerColumnDesc) {
            // Numeric format data is [raw, formatted]; the formatted element is taken.
            if (value.getClass().isArray() && ((Object[]) value).length >= 2) {
                value = ((Object[]) value)[DecimalValueIndex];
            }
            // A numeric zero such as "0.00" becomes null unless its key is listed to show zeros.
            if (StringUtils.isNotBlank(value) && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0 && !zeroShow.contains(k.key)) {
                value = null;
            }
        } else if (col instanceof DateTimeColumnDesc) {
            // For dates, element 0 of the pair is taken.
            if (value.getClass().isArray() && ((Object[]) value).length >= 2) {
                value = ((Object[]) value)[DateTimeValueIndex];
            }
        }
        value = SensitiveFiledUtil.checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
        values.add(value);
    }

    /**
     * 格式化单元格的值
     *
     * @param dr                   数据行
     * @param col                  列
     * @param numberFormatProvider 数值格式
     * @return 最终的值
     */
    @ExcludeFromJacocoGeneratedReport
    @SuppressWarnings("unchecked")
    private static Object formatExportValue(DynamicObject dr, AbstractColumnDesc col, NumberFormatProvider numberFormatProvider, boolean zeroShow, boolean stripTrailingZeros) {
        // A null raw value is returned as is, which makes every caller fall back to the list's
        // precomputed format data.
        Object value = col.getValue(dr);
        if (value == null) {
            return value;
        }
        // Flex fields export the non-blank aliases of their display values joined by "; ".
        if (col instanceof FlexColumnDesc) {
            FlexColumnDesc flexColumnDesc = (FlexColumnDesc) col;
            List<Map<String, Object>> flexValues = (List) FlexValueFormatUtils
                    .getListDisplayValue(dr,
                            (FlexProp) flexColumnDesc.getFieldProp(),
                            flexColumnDesc
                                    .getBasePropKey());
            List<String> displayValues = new ArrayList<>();
            for (Map<String, Object> item : flexValues) {
                String alias = (String) item.get("alias");
                if (StringUtils.isNotBlank(alias)) {
                    displayValues.add(alias);
                }
            }
            return String.join("; ", displayValues);
        }

        if (col instanceof ComboColumnDesc) {
            return formatComboItems((ComboColumnDesc) col, value);
        } else if (col instanceof TimeColumnDesc) {
            // Time values are cast to an array and element 0 taken when there are at least two
            // elements.
            if (((Object[]) value).length >= 2) {
                value = ((Object[]) value)[DateTimeValueIndex];
            }
        } else if (col instanceof DecimalColumnDesc || col instanceof AmountColumnDesc || col instanceof BigIntColumnDesc || col instanceof IntegerColumnDesc) {
            if (value instanceof Object[] && ((Object[]) value).length >= 2) {
                value = ((Object[]) value)[DecimalValueIndex];
            }
            if (StringUtils.isNotBlank(value)) {
                BigDecimal bigDecimal = new BigDecimal(value.toString());
                // A numeric zero becomes "" unless zeros are shown for this column; nonzero values
                // go on to precision formatting.
                if (!zeroShow && BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
                    value = "";
                } else if (numberFormatProvider != null) {
                    // Precision is looked up per field name and per row, so it can differ between
                    // rows.
                    NumberPrecision numberPrecision = numberFormatProvider.getFormatPrecision(((ColumnDesc) col).getFieldProp().getName(), dr);
                    if (numberPrecision != null) {
                        // Grouping is switched off so toString gives plain digits for the length
                        // check, then restored before the object is returned.
                        boolean groupingUsed = numberPrecision.isGroupingUsed();
                        numberPrecision.setGroupingUsed(false);
                        String numberString = numberPrecision.toString();
                        // With at most 15 significant digits the NumberPrecision object itself
                        // becomes the cell value; with stripping on, its result is reset and its
                        // strip flag set.
                        if (!isDecimalTooBig(numberString)) {
                            int currLen = numberString.length();
                            if (stripTrailingZeros) {
                                numberPrecision.setResult(new BigDecimal(numberString));
                                numberPrecision.setStripTrailingZeros(stripTrailingZeros);
                                int diffPrecision = currLen - numberString.length();
                                numberPrecision.setPrecision(numberPrecision.getPrecision() - diffPrecision);
                            }
                            numberPrecision.setGroupingUsed(groupingUsed);
                            value = numberPrecision;
                        } else if (numberPrecision.getResult().compareTo(new BigDecimal(value.toString())) == 0) {
                            numberPrecision.setStripTrailingZeros(stripTrailingZeros);
                            value = numberString;
                        }
                    }
                } else if (stripTrailingZeros) {
                    // With no precision provider, stripping turns "12.500" into the BigDecimal
                    // 12.5.
                    value = new BigDecimal(bigDecimal.stripTrailingZeros().toPlainString());
                }
            }
        } else if (col instanceof DateTimeColumnDesc) {
            if (value.getClass().isArray()) {
                if (((Object[]) value).length >= 2) {
                    value = ((Object[]) value)[DateTimeValueIndex];
                }
            }
        }
        // 文件 图标
        else if (col instanceof IconColumnDesc || (col instanceof ColumnDesc && ((ColumnDesc) col).getSrcFieldProp() instanceof PictureProp)) {
            // 不需要导出
            value = "";
        } else if (col instanceof BooleanColumnDesc) {
            value = formatBooleanColumn((BooleanColumnDesc) col, value);
        }
        // 基础资料
        else if (col instanceof BaseDataColumnDesc) {
            // getLastDynamicObject walks nested base data: columnDesc is the innermost column, col
            // the base-data column that owns it, and dr that column's data object.
            Map<String, Object> mapTemp = new HashMap<>();
            Map<String, Object> lastDynamicObjectAndColumnDesc = getLastDynamicObject(col, dr, mapTemp);
            AbstractColumnDesc columnDesc = (AbstractColumnDesc) lastDynamicObjectAndColumnDesc.get("columnDesc");
            col = (AbstractColumnDesc) lastDynamicObjectAndColumnDesc.get("col");
            dr = (DynamicObject) lastDynamicObjectAndColumnDesc.get("dr");
            // 格式化下拉列表
            if (columnDesc instanceof ComboColumnDesc) {
                value = formatComboItems((ComboColumnDesc) columnDesc, value);
            }
            if (columnDesc instanceof BooleanColumnDesc) {
                value = formatBooleanColumn((BooleanColumnDesc) columnDesc, value);
            } else if (columnDesc instanceof ColumnDesc && ((ColumnDesc) columnDesc).getSrcFieldProp() instanceof PictureProp) {
                value = "";
            } else if (columnDesc instanceof DateTimeColumnDesc) {
                if (value.getClass().isArray()) {
                    if (((Object[]) value).length >= 2) {
                        value = ((Object[]) value)[DateTimeValueIndex];
                    }
                }
            } else if (columnDesc instanceof NumberColumnDesc) {
                // 如果是多选基础资料
                if (col instanceof MulBaseDataColumnDesc) {
                    DynamicObjectCollection basedataObjCol = (DynamicObjectCollection) ((MulBaseDataColumnDesc) col).getFieldProp().getValue(dr);
                    value = formatMulBasedataNumberColumn((NumberColumnDesc) columnDesc, basedataObjCol, zeroShow);
                } else {
                    // Single base data formats the number of the one referenced object.
                    DynamicObject basedataObj = (DynamicObject) ((BaseDataColumnDesc) col).getFieldProp().getValue(dr);
                    value = formatBasedataNumberColumn((NumberColumnDesc) columnDesc, basedataObj, zeroShow);
                }
            }
        }
        return value;
    }

    /**
     * 处理基础资料带有精度数据
     *
     * @param numberCol 基础资料
     * @param dr        单据体数据字典
     * @param zeroShow  是否显示0值
     */
    @ExcludeFromJacocoGeneratedReport
    private static Object formatBasedataNumberColumn(NumberColumnDesc numberCol, DynamicObject dr, boolean zeroShow) {
        IDataEntityProperty prop = numberCol.getFieldProp();
        Object value = "";
        // With no field or no referenced object the value stays "", which then counts as blank.
        if (prop != null && dr != null) {
            value = prop.getValueFast(dr);
        }
        if (!StringUtils.isBlank(value) &&
                (zeroShow || BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) != 0)) {
            // result是数组[id,精度数值]
            value = numberCol.formatCell(dr, value, true);
            if (value instanceof Object[] && ((Object[]) value).length >= 2) {
                value = ((Object[]) value)[DecimalValueIndex];
            }
        } else {
            // Blank values, and zeros when zeros are hidden, export as "".
            value = "";
        }
        return value;
    }

    /**
     * 处理多选基础资料带有精度数据（多选基础资料中可能包含带精度的数字）
     *
     * @param numberCol         基础资料
     * @param basedataObjCol    单据体数据字典
     * @param zeroMulSelectShow 是否显示0值
     */
    @ExcludeFromJacocoGeneratedReport
    private static Object formatMulBasedataNumberColumn(NumberColumnDesc numberCol, DynamicObjectCollection basedataObjCol, boolean zeroMulSelectShow) {
        StringBuilder valueBuilder = new StringBuilder();
        // Each selected entry holds its base-data object under "fbasedataid"; e.g. values 3, 0, 5
        // with zeros hidden give "3;;5".
        for (int i = 0; i < basedataObjCol.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) basedataObjCol.get(i).get("fbasedataid");
            Object result = formatBasedataNumberColumn(numberCol, dynamicObject, zeroMulSelectShow);
            // A Map result is unwrapped to its "result" entry.
            if (result instanceof Map) {
                result = ((Map<?, ?>) result).get("result");
            }
            valueBuilder.append(result).append(";");
        }
        // Removes the trailing separator; an empty collection gives "".
        if (valueBuilder.length() > 0) {
            valueBuilder = valueBuilder.deleteCharAt(valueBuilder.lastIndexOf(";"));
        }
        return valueBuilder.toString();
    }

    /**
     * 获取列列及其列引用数据字典
     *
     * @param col 列
     * @param dr  数据行
     * @param map 最终返回数据
     * @return columnDesc列、col列、dr数据行
     * 循环递归了基础资料的数字列；
     * 例子：（col+dr）:个人资料-证件信息-基础资料-默认证件（fbasedataid ）
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, Object> getLastDynamicObject(AbstractColumnDesc col, DynamicObject dr, Map<String, Object> map) {
        AbstractColumnDesc columnDesc = ((BaseDataColumnDesc) col).getColumnDesc();
        map.put("dr", dr);
        map.put("col", col);
        map.put("columnDesc", columnDesc);
        // The referenced object is fetched once, to decide whether there is a deeper base-data
        // level to descend into.
        Object drTmp = dr.get(((BaseDataColumnDesc) col).getFieldProp());
        // Descends while the inner column is base data and the value is an object; each level
        // overwrites the map, so the deepest level is what is returned.
        if (columnDesc instanceof BaseDataColumnDesc && drTmp instanceof DynamicObject) {
            dr = (DynamicObject) dr.get(((BaseDataColumnDesc) col).getFieldProp());
            col = columnDesc;
            columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
            map.put("dr", dr);
            map.put("col", col);
            map.put("columnDesc", columnDesc);
            getLastDynamicObject(col, dr, map);
        }
        return map;
    }

    /**
     * 格式化布尔列的值
     *
     * @param columnDesc 单元格
     * @param value      值
     * @return 最新值
     */
    @ExcludeFromJacocoGeneratedReport
    private static Object formatBooleanColumn(BooleanColumnDesc columnDesc, Object value) {
        if (value instanceof Boolean) {
            // Style 0 shows "√" for true and an empty cell for false.
            if (columnDesc.getCheckBoxItemShowStyle() == 0L) {
                return Boolean.TRUE.equals(value) ? "√" : "";
            } else {
                // Other styles use the column's true/false titles, or localized yes/no text when a
                // title is missing.
                Object otitle = columnDesc.getOTitle();
                if (otitle == null) {
                    otitle = ResManager.loadKDString("是", HiesExportRes.ExportByListConvertWriteData_2.resId(), "hrmp-hies-export", new Object[0]);
                }
                Object xtitle = columnDesc.getXTitle();
                if (xtitle == null) {
                    xtitle = ResManager.loadKDString("否", HiesExportRes.ExportByListConvertWriteData_3.resId(), "hrmp-hies-export", new Object[0]);
                }
                return Boolean.TRUE.equals(value) ? otitle : xtitle;
            }
        }
        // Non-Boolean values are returned unchanged.
        return value;
    }

    /**
     * 判断是否超过15位
     *
     * @param decimalStr 小数点需要格式化的值
     * @return 是否超过15位
     * <p>
     * 1 首尾都没有零：假设小数位数为m位，则判断整数位+小数位是否超过15位
     * 2 有非首的零，但没有末尾零：假设小数位数为m位，则判断整数位+小数位是否超过15位
     * 3 有非首的零，也有末尾零：假设小数非零位数为n位，则判断整数位+小数非零位是否超过15位
     * 4 末尾有零，但没有非首的零：假设小数非零位为n位，则判断整数位+小数非零位是否超过15位
     */
    public static boolean isDecimalTooBig(String decimalStr) {
        // Counts integer digits plus fraction digits up to the last nonzero one, sign excluded.
        // E.g. "-1234.5600": the loop stops at the '6', j becomes 7, and the sign leaves 6.
        int i = decimalStr.lastIndexOf('.');
        int j = decimalStr.length();

        //有小数点时去掉末尾的零
        if (i >= 0) {
            // When the fraction is all zeros, as in "12.00", j stops at the point itself and
            // counts only the integer digits.
            for (j--; j > i; j--) {
                if (decimalStr.charAt(j) != '0') {
                    break;
                }
            }
        }
        //去掉负号
        if (decimalStr.startsWith("-")) {
            // Without a decimal point the count is the whole length less the sign, so
            // "1234567890123456" (16) is too big.
            j--;
        }
        return j > 15;
    }

    /**
     * 秒转为时间格式
     *
     * @param time 秒数
     * @return HH:mm:ss 格式的时间
     */
    private static String formatTimeStr(int time) {
        // Negative seconds give an empty string.
        if (time < 0) {
            return "";
        }
        // E.g. 3725 s gives 01:02:05; hours wrap at 24, so 90000 s gives 01:00:00.
        int second = time % 60;
        time /= 60;
        int minute = time % 60;
        time /= 60;
        int hour = time % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * 格式化下拉值
     *
     * @param col   下拉列
     * @param value 值
     * @return 格式化后的值，多个以空格拼接
     */
    @ExcludeFromJacocoGeneratedReport
    private static Object formatComboItems(ComboColumnDesc col, Object value) {
        List<String> desc = new ArrayList<>();
        // Multi-select combo values are comma-separated item values; single-select values are
        // compared whole.
        boolean isMulCombo = col.getComboProp() instanceof MulComboProp;
        for (ValueMapItem item : col.getComboProp().getComboItems()) {
            // Commas are added on both sides so that only whole items match: ",1,12," contains
            // ",12," and ",1,", but a value of "1" alone does not match item "12".
            if (isMulCombo ? ("," + value + ",").contains("," + item.getValue() + ",") : item.getValue().equals(value)) {
                desc.add(item.getName().toString());
            }
        }
        // Matched item names are joined by spaces; with no match the raw value is returned.
        return !desc.isEmpty() ? String.join(" ", desc) : value;
    }

    /**
     * @param listEntityType   列表实体类型
     * @param formatRowDatas   列表格式数据
     * @param format           用户格式
     * @param numFormat        数值格式
     * @param zeroShow         是否显示零
     * @param keyValue         应导出列
     * @param fieldMapping     列字段映射
     * @param row              数据字典
     * @param i                序号
     * @param stripTrailingZeros 是否去除后面尾随的0
     * @return 动态文本*/
    @ExcludeFromJacocoGeneratedReport
    private static Object getDynamicText(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue keyValue, Map<String, ListField> fieldMapping, DynamicObject row, int i, boolean stripTrailingZeros) {

        // Returns null for anything that is not a dynamic-text field, which tells
        // formatComplexColumn to try its other paths.
        if (fieldMapping.containsKey(keyValue.key)
                && fieldMapping.get(keyValue.key) instanceof DynamicTextListField) {
            String formatExp = ((DynamicTextListField) fieldMapping.get(keyValue.key)).getFormatExpression();
            return formatDynamicTextListColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, keyValue, fieldMapping, row, i, formatExp, stripTrailingZeros);
        }

        return null;
    }

    /**
     * 格式化非合并列和非动态文本列的值
     *
     * @param listEntityType 列表实体类型
     * @param formatRowDatas 列表格式数据
     * @param format         用户格式
     * @param numFormat      数值格式
     * @param zeroShow       是否显示零
     * @param f              字段
     * @param row            数据字典
     * @param i              序号
     * @param stripTrailingZeros 是否去除末尾的0
     * @return                最终值*/
    @ExcludeFromJacocoGeneratedReport
    private static Object formatNormalColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue kv, ListField f, DynamicObject row, int i, boolean stripTrailingZeros) {
        // The raw row value is formatted first; the list format data below can override it or fill
        // it in.
        AbstractColumnDesc col = f.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(), SensitiveFiledUtil.isSpecialFormat(f));
        col.setUserFormat(format);
        Object value = formatExportValue(row, col, numFormat, zeroShow.contains(kv.key), stripTrailingZeros);
        // Format data is found by row index, so it must line up with the row collection.
        FormatRowData formatRow = formatRowDatas.get(i);
        if (formatRow != null) {
            // Base data is unwrapped so the type checks below see the referenced column.
            if (col instanceof BaseDataColumnDesc) {
                col = ((BaseDataColumnDesc) col).getColumnDesc();
            }
            FormatFieldData formatData = formatRow.get(kv.key);
            // Voucher-number columns keep their format data under the same fixed key used for
            // their field.
            if (formatData == null && kv.extend != null && kv.extend.length > 0 && (Integer) kv.extend[ExtendColTypeIndex] == ListColumnType.VoucherNo.getValue()) {
                formatData = formatRow.get("$vouchernolistcolumn$");
            }
            Object fmtval = formatData != null ? formatData.getFieldValue() : null;
            if (!StringUtils.isBlank(fmtval)) {
                // Time format data holds seconds at element 1, which are turned into HH:mm:ss and
                // replace the raw value.
                if (col instanceof TimeColumnDesc) {
                    if (fmtval instanceof Object[] && ((Object[]) fmtval).length >= 2) {
                        value = formatTimeStr((Integer) ((Object[]) fmtval)[1]);
                    }
                } else if (col instanceof DecimalColumnDesc || col instanceof AmountColumnDesc || col instanceof BigIntColumnDesc || col instanceof IntegerColumnDesc) {
                    // 数量字段第一个值为formValue，第二个为formattedValue
                    if (value == null && fmtval instanceof Object[] && ((Object[]) fmtval).length >= 2) {
                        value = ((Object[]) fmtval)[DecimalValueIndex];
                    }
                } else if (col instanceof DateTimeColumnDesc && fmtval != null && fmtval.getClass().isArray()) {
                    if (fmtval instanceof Object[] && ((Object[]) fmtval).length >= 2) {
                        fmtval = ((Object[]) fmtval)[DateTimeValueIndex];
                    }
                    value = fmtval;
                } else if (col instanceof VoucherNoColumnDesc || col instanceof TextColumnDesc || value == null) {
                    value = fmtval;
                }
            }
        }
        value = SensitiveFiledUtil.checkAndToGetDesensitizeValue(f, value, row, listEntityType.getMainOrg());
        return value;
    }

    /**
     * 格式化动态文本列的值
     *
     * @param listEntityType 列表实体类型
     * @param formatRowDatas 列表格式数据
     * @param format         用户格式
     * @param numFormat      数值格式
     * @param zeroShow       是否显示零
     * @param kv             字段
     * @param fieldMapping   字段映射
     * @param row            数据字典
     * @param i              序号
     * @param formatExp      动态文本扩展属性
     * @param stripTrailingZeros 末尾0
     * @return 最终值*/
    @ExcludeFromJacocoGeneratedReport
    private static Object formatDynamicTextListColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow, KeyValue kv, Map<String, ListField> fieldMapping, DynamicObject row, int i, String formatExp, boolean stripTrailingZeros) {
        // 动态文本列的值
        Object value = null;
        // The expression holds "{key}" placeholders, e.g. "{name}-{number}" with "Li" and "001"
        // becomes "Li-001".
        String v = formatExp == null ? "" : formatExp;
        for (KeyValue kValue : (List<KeyValue>) ((KeyValue) kv.value).value) {
            String key = kValue.key;
            // Every placeholder key is assumed to be in fieldMapping and, when its raw value is
            // null, to have format data at row i.
            ListField listField = fieldMapping.get(key);
            AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(), SensitiveFiledUtil.isSpecialFormat(listField));
            columnDesc.setUserFormat(format);
            value = formatExportValue(row, columnDesc, numFormat, zeroShow.contains(key), stripTrailingZeros);
            if (value != null) {
                value = SensitiveFiledUtil.checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
                // A raw value fills its placeholder at once, and the loop moves to the next key.
                v = v.replace(String.format("{%s}", key), value.toString());
                continue;
            }
            // When the raw value is null, the list's precomputed format data is used.
            value = formatRowDatas.get(i).get(key).getFieldValue();
            if (StringUtils.isNotBlank(value)) {
                if (columnDesc instanceof BaseDataColumnDesc) {
                    columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
                }
                if (columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc || columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
                    // 数量字段第一个值为formValue，第二个为formattedValue
                    if (value.getClass().isArray() && ((Object[]) value).length >= 2) {
                        value = ((Object[]) value)[DecimalValueIndex];
                    }

                    // A numeric zero becomes null unless zeros are shown, so its placeholder is
                    // filled with "".
                    if (value != null && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0 && !zeroShow.contains(key)) {
                        value = null;
                    }
                } else if (columnDesc instanceof DateTimeColumnDesc) {
                    if (value.getClass().isArray() && ((Object[]) value).length >= 2) {
                        value = ((Object[]) value)[DateTimeValueIndex];
                    }
                }
            }
            value = SensitiveFiledUtil.checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg());
            // A null value fills the placeholder with "".
            v = v.replace(String.format("{%s}", key), value != null ? value.toString() : "");
        }
        // 表达式结果为空时取列表格式化数据
        String key = kv.key;
        FormatRowData rowData = formatRowDatas.get(i);
        FormatFieldData formatFieldData = rowData.get(key);
        // If the filled expression is empty, the list's own formatted value for the caption key is
        // used.
        if (Objects.nonNull(formatFieldData) && StringUtils.isEmpty(v)) {
            v = String.valueOf(formatFieldData.getFieldValue());
        }
        return v;
    }

    /**
     * True only when the row type has the main-org property and it is set, which lets formatRows
     * read the org's key without first checking for null.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean containsMainOrg(String mainOrg, DynamicObject row) {
        IDataEntityType dataEntityType = row.getDataEntityType();
        return dataEntityType.getProperties().containsKey(mainOrg) && row.getDynamicObject(mainOrg) != null;
    }

}
