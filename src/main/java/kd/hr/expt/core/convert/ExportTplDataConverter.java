/*
 * Turns platform data objects into spreadsheet cell maps for template-driven export and import
 * templates. convert walks each data object and builds a row keyed by column sequence. formatValue
 * fills each cell with a map holding style, val, col and key, and convert then applies
 * sensitive-field handling and HR virtual-field values. convert recurses into every next-level
 * format (entries or child entities), sharing the output list, the row-to-pk map and the param's
 * existRowDataMap, so a child row can extend or reuse its parent's row. Row positions come from
 * the param's currentIndex, so the order of index updates, row lookup and recursion matters.
 * filterFillField trims the formats beforehand to the fields the template marks for import and
 * conditional data fetch.
 */
package kd.hr.expt.core.convert;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.PriceProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.util.ExportUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hr.impt.business.template.ExportTplDataConvertParam;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.CellStyle;

@SuppressWarnings("unchecked")
public class ExportTplDataConverter {
    private static final Log log = LogFactory.getLog(ExportTplDataConverter.class);

    /**
     * Appends finished rows to tempDatas in output order and records in rowDataPkIds, per row
     * number, the pk of each entity that fed that row. adminDivisionMap resolves admin division
     * ids to display names. hrVirtualFieldValMap is keyed by person id and then by field alias;
     * the recursive calls pass null, so only top-level rows get virtual-field values. A
     * ParseException can escape from the time formatting in formatValue.
     */
    public static void convert(ExportTplDataConvertParam param, List<Map<Integer, Map<String, Object>>> tempDatas, Map<Integer, Map<String, Object>> rowDataPkIds,
                               Map<Long, String> adminDivisionMap, Map<Object, Map<String, Object>> hrVirtualFieldValMap) throws ParseException {
        DynamicObject[] datas = param.getDatas();
        ExportDataWriterFormat dataWriterFormat = param.getDataWriterFormat();
        int colSize = dataWriterFormat.getFields().size();
        String mainEntityName = dataWriterFormat.getMainEntityName();
        ExportSheetStyle styles = param.getStyles();
        DynamicObject templateData = param.getTemplateData();
        String tmpltype = param.getTemplateData().getString("tmpltype");
        // The cache of dropdown value-to-name maps is keyed by field key and shared by all rows of
        // this call, so each combo's items are read once per call; each recursive call builds its
        // own.
        Map<String, Map<String, String>> dropdownList = Maps.newHashMapWithExpectedSize(10);
        for (DynamicObject data : datas) {
            // Stays 0 when no main org field is configured or the row has no main org value, and
            // that 0 is what getFieldControlRule receives.
            long mainOrgId = 0;
            // 根据数据构建行数据ID集合
            addRowDataPkIds(param, rowDataPkIds, data);
            //得到主实体属性
            DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();
            // 当前子单据在父单据中的索引=父单据的index+父单据行数
            int newBillStartIndex = 0;
            // addRowDataPkIds has just run with the old index. A top-level call offsets by the
            // rows already collected, for example 3 rows in tempDatas and currentIndex 2 give
            // 3+2+1=6. A child call adds no offset, so it continues from the index its caller set.
            if (param.getParentRowData() == null) {
                // 若是新的一组单据，则要加上数据集合
                newBillStartIndex = tempDatas.size();
            }
            // Must be set before dealChildOrEntryCopy, which looks up an existing row by this
            // index.
            param.setCurrentIndex(newBillStartIndex + param.getCurrentIndex() + 1);

            // When the index is already taken, this is the same map object as the earlier row, so
            // cells written below go straight into that row.
            Map<Integer, Map<String, Object>> rowData = dealChildOrEntryCopy(param, colSize);

            if (StringUtils.isNotEmpty(param.getMainOrg())
                    && containsMainOrg(param.getMainOrg(), data)) {
                // Read only after containsMainOrg has confirmed that both the property and a
                // non-null value exist; the pk value is then cast to long.
                mainOrgId = (long) data.getDynamicObject(param.getMainOrg()).getPkValue();
            }
            // The rule is chosen per row from its main org and is used later to decide whether a
            // sensitive value may be exported in clear.
            final FieldControlRule fieldControlRule = SensitiveFiledUtil.getFieldControlRule(mainOrgId, param.getFieldControlRules());
            // 获取一行数据的值
            Iterator<Entry<String, Map<String, Object>>> iterator = dataWriterFormat.getFields().entrySet().iterator();
            // Each entry's value map carries Prop, ColumnSeq, PropType, InputType and a
            // display-format attribute; the entry key is the template field key.
            while (iterator.hasNext()) {
                Entry<String, Map<String, Object>> next = iterator.next();

                Map<String, Object> value = next.getValue();

                Object prop = value.get("Prop");
                int col = (int) value.get("ColumnSeq");
                final String propType = (String) value.get("PropType");
                final String inputType = (String) value.get("InputType");
                // Import templates read the base data display format from imptattr, while export
                // templates read it from baseDataFormat.
                String baseinfoformat = (String) value.get(TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype) ? "imptattr" : "baseDataFormat");

                // 字段key,im_hrbf_baseinfo,im_hrbf_baseinfo.number,im_hrbd_achieveranking.id
                String key = next.getKey();
                // 若是多基础资料字段,则key取值为:basedatafield.number ，basedatafield.name
                if ("MulBasedataProp".equalsIgnoreCase(propType) && key.contains(".")) {
                    // The key is cut to the field itself. For import templates the suffix also
                    // picks the display format, so "skills.name" becomes key "skills" with format
                    // "name". The full key still reaches formatValue through next.getKey().
                    final String[] split = StringUtils.split(key, ".");
                    key = split[0];
                    if (TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)) {
                        if ("name".equalsIgnoreCase(split[1])) {
                            baseinfoformat = "name";
                        } else if ("number".equalsIgnoreCase(split[1])) {
                            baseinfoformat = "number";
                        }
                    }
                }
                // 若是从表字段,则key只取id
                if (dataWriterFormat.isEntryentity() && "id".equalsIgnoreCase(inputType)) {
                    // Entry formats read the plain id and pid properties of the entry row,
                    // whatever the template key says.
                    key = "id";
                }
                if (dataWriterFormat.isEntryentity() && "pid".equalsIgnoreCase(inputType)) {
                    key = "pid";
                }
                if (prop instanceof IQueryProp) {    //人员F7字段中的人员姓名,工号,需要取值person.name,person.number
                    key = getHrPersonFieldKey(key, prop);
                }
                // Only the root segment decides whether the row's type owns the field; fields it
                // doesn't own take the virtual-field branch below.
                String[] split = key.split("\\.");
                Map<String, Object> map;
                if (properties.containsKey(split[0])) {
                    // A dotted key reads through the path, for example the number of a referenced
                    // base data object.
                    Object dataObj = data.get(key);
                    IDataEntityProperty iDataEntityProperty = properties.get(split[0]);
                    // 导出模板且字段为基础资料的下级属性时，需从基础资料实体中获取该属性
                    if (TemplateTypeEnum.EXPT.getCode().equalsIgnoreCase(tmpltype) && (split.length > 1 && iDataEntityProperty instanceof IBasedataField)) {
                        // Only the second segment is resolved, from the base entity's full field
                        // set; the metadata is fetched for every such field on every row.
                        final String baseEntityId = ((BasedataProp) iDataEntityProperty).getBaseEntityId();
                        final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityId);
                        iDataEntityProperty = dataEntityType.getAllFields().get(split[1]);
                    }
                    // The map is built once per key for this call and then reused for later rows.
                    if ("dropdownList".equalsIgnoreCase(inputType) && !dropdownList.containsKey(key)) {
                        // 获取下拉字段映射关系 key为value，value为name;
                        dropdownList.put(key, parseDropdownListVal(data, key));
                    }

                    // The default scale of 2 applies to everything except prices and amounts that
                    // find a currency. A price with a currency control field takes the currency's
                    // priceprecision, or keeps 2 if the currency is empty, and takes 4 when the
                    // control field isn't on the row. An amount takes amtprecision when the
                    // currency is present, and otherwise keeps 2.
                    int relScale = 2;
                    /*单价，取币别单价精度*/
                    if (prop instanceof PriceProp) {
                        String controlPropName = ((DecimalProp) prop).getControlPropName();
                        if (properties.containsKey(controlPropName)) {
                            DynamicObject currencyDyn = data.getDynamicObject(controlPropName);
                            if (ObjectUtils.isNotEmpty(currencyDyn)) {
                                relScale = currencyDyn.getInt("priceprecision");
                            }
                        } else {
                            relScale = 4;
                        }
                        /*金额， 取币别金额精度*/
                    } else if (prop instanceof AmountProp) {
                        String controlPropName = ((DecimalProp) prop).getControlPropName();
                        if (properties.containsKey(controlPropName)) {
                            DynamicObject currencyDyn = data.getDynamicObject(controlPropName);
                            if (ObjectUtils.isNotEmpty(currencyDyn)) {
                                relScale = currencyDyn.getInt("amtprecision");
                            }
                        }
                    }
                    // The resolved key is passed as fieldName, and formatValue reduces it to its
                    // root for style lookups. The untouched template key is the one stored in the
                    // cell.
                    map = formatValue(mainEntityName, key, dataObj, data, inputType, col, next.getKey(), styles,
                            dropdownList.get(key), baseinfoformat, tmpltype, iDataEntityProperty, relScale, adminDivisionMap);

                    //敏感信息处理
                    String val = (String) map.get("val");
                    // Applies only to non-blank text and only when sensitive arguments were
                    // supplied. The value returned by tryDeSensitiveValue replaces the cell text,
                    // and canExport comes from the org's rule.
                    if (!StringUtils.isBlank(val) && param.getSensitiveArgs() != null) {
                        boolean canExport = SensitiveFiledUtil.isCanExport(fieldControlRule, key);
                        ListField listField = new ListField(key);
                        listField.setSrcFieldProp((IDataEntityProperty) value.get("Prop"));
                        KeyValue kv = new KeyValue(key, dataObj);
                        val = (String) SensitiveFiledUtil.tryDeSensitiveValue(data, kv, listField, val, canExport, param.getSensitiveArgs(), dataWriterFormat.getEnityName());
                        map.put("val", val);
                    }
                } else {
                    // With no data object, formatValue yields an empty text cell. That cell keeps
                    // its style and is filled below only when a virtual value exists for the row's
                    // person.
                    map = formatValue(mainEntityName, key, null, data, inputType, col, next.getKey(), styles, dropdownList.get(key),
                            baseinfoformat, tmpltype, null, 0, adminDivisionMap);
                    // 自定义人员业务字段值获取
                    if (ObjectUtils.isNotEmpty(hrVirtualFieldValMap)) {
                        // The person id is taken from the row through the virtual field register,
                        // and the template key is mapped to the alias under which the value was
                        // loaded.
                        final Object personId = ExportUtil.getDynamicObjectHrPersonId(data, param.getHrVirtualFieldRegister());
                        final Map<String, Object> objectMap = hrVirtualFieldValMap.get(personId);
                        if (ObjectUtils.isNotEmpty(objectMap)) {
                            final String alias = param.getTplHRVirtualFields().get(key);
                            Object val = objectMap.get(alias);
                            // 存在comboprop还原其name进行设值
                            val = getHRVirtualFieldDisplayName(alias, val);
                            // map设值
                            map.put("val", val);
                            // 设置map的col和key
                            map.put("col", col);
                            // col and key are rewritten here even though formatValue already set
                            // them to the column and the template key, so the cell keeps the
                            // resolved key instead.
                            map.put("key", key);
                        }
                    }
                }
                // Overwrites any cell already in this column, including one copied from the parent
                // row.
                rowData.put(col, map);
            }
            // A row index enters tempDatas only once. Rows reached again by later child records
            // are already listed and are updated in place through the shared map.
            if (!param.getExistRowDataMap().containsKey(param.getCurrentIndex())) {
                tempDatas.add(rowData);
                param.getExistRowDataMap().put(param.getCurrentIndex(), rowData);
            }


            // Recursion runs once per next-level format in list order, and each child collection
            // is read by the format's entity name. The child param shares existRowDataMap and
            // receives lastPkId, so entry rows can record the main entity's pk.
            for (ExportDataWriterFormat format : dataWriterFormat.getNext()) {
                DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection(format.getEnityName());
                format.setMainEntityName(mainEntityName);
                ExportTplDataConvertParam param2 = new ExportTplDataConvertParam(dynamicObjectCollection.toArray(new DynamicObject[0]), format, styles, templateData,
                        param.getFieldControlRules(), param.getMainOrg(), param.isFillParentDta());

                // Starting one below the parent's index makes the first child record compute the
                // parent's own index, because a child call adds no tempDatas offset, so it fills
                // the parent row. For example, a parent at 5 gives a child start of 4, the first
                // record lands on 5 and the second on 6. An empty collection runs no iterations,
                // so its index stays untouched.
                if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                    // 回退位置到添加数据记录位置
                    param2.setCurrentIndex(param.getCurrentIndex() - 1);
                }

                param2.setParentRowData(rowData);
                param2.setExistRowDataMap(param.getExistRowDataMap());
                param2.setParentBillColSize(param.getParentBillColSize());
                param2.setLastPkId(param.getLastPkId());
                //递归
                convert(param2, tempDatas, rowDataPkIds, adminDivisionMap, null);
            }

        }
    }

    /**
     * Groups the template tree rows by child entity, collects per entity the field numbers that
     * are both imported and condition-fetched, and prunes each format's fields against that set.
     * The formats are changed in place and the same list is returned.
     */
    public static List<ExportDataWriterFormat> filterFillField(List<ExportDataWriterFormat> dataWriterFormats, DynamicObject templateData) {
        DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");
        // 按子实体对模板字段分组
        Map<String, List<DynamicObject>> entriesByChildEntity = templateEntry.stream().collect(Collectors.groupingBy(item -> {
            return item.getString("childentity");
        }, Collectors.toList()));
        // Holds the field number of the last root node seen; a group's field map is registered
        // under every root node (pid 0) found in that group.
        String entityNumber = "";
        Map<String, Map<String, Object>> needFillFields = Maps.newHashMapWithExpectedSize(entriesByChildEntity.size());
        Iterator<Entry<String, List<DynamicObject>>> iterator = entriesByChildEntity.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, List<DynamicObject>> next = iterator.next();
            Map<String, Object> fields = Maps.newHashMapWithExpectedSize(next.getValue().size());
            for (DynamicObject row : next.getValue()) {

                final String attr = row.getString("fieldnumber");
                // 是否导入，条件取值是否都勾选
                if (row.get("pid") == null || row.getLong("pid") == 0 || !row.getBoolean("isimport") || !row.getBoolean("iscondgetdata")) {
                    if(row.get("pid") != null && row.getLong("pid") == 0){
                        entityNumber = attr;
                        // The map object is stored before the loop ends, so fields collected after
                        // the root row still appear under the entity number.
                        needFillFields.put(entityNumber, fields);
                    }
                    continue;
                }
                // Values are null; only the presence of the key is checked later.
                fields.put(attr, null);
            }
        }
        for (ExportDataWriterFormat format : dataWriterFormats) {
            Map<String, Object> needFields = needFillFields.get(format.getEnityName());

            // format.getFields() 访问模板已选字段的map
            Iterator<Entry<String, Map<String, Object>>> iterator1 = format.getFields().entrySet().iterator();
            while (iterator1.hasNext()) {
                Entry<String, Map<String, Object>> next = iterator1.next();
                // 如needFields为空集合，表明分录实体下所有id字段都没选中，那么分录实体本身都不用选择
                if (needFields.size() == 0) {
                    format.getFields().clear();
                    format.getNext().clear();
                    break;
                }
                // Selected keys stay. Among the unselected ones, only multilang sub-keys whose
                // root isn't selected (such as "name.zh_CN" without "name") and largetext "_tag"
                // companions of unselected fields are removed; all others stay.
                if(needFields.containsKey(next.getKey())){
                    continue;
                }
                boolean canRemove = false;
                String type = (String) next.getValue().get("InputType");
                // 多语文本
                if("multilang".equalsIgnoreCase(type)){
                    String[] split = next.getKey().split("\\.");
                    if(split.length > 1 && !needFields.containsKey(split[0])){
                        canRemove =  true;
                    }
                } else if("largetext".equalsIgnoreCase(type)){

                    if (next.getKey().endsWith("_tag") && !needFields.containsKey(StringUtils.substringBeforeLast(next.getKey(),"_tag"))) {
                        canRemove = true;
                    }
                }
                if(canRemove){
                    iterator1.remove();
                }

            }
            // 过滤下级分录的字段
            filterNextFillField(format.getNext(), needFields);
        }

        return dataWriterFormats;
    }

    /**
     * Builds a combo value-to-display-name map. A one-segment key like "status" reads the combo on
     * the row's own type, and a two-segment key like "org.status" reads it from the referenced
     * base data type. Later duplicate values overwrite earlier ones.
     */
    private static Map<String, String> parseDropdownListVal(DynamicObject data, String fieldKey) {
        final String[] split = fieldKey.split("\\.");
        if (split.length == 1) {
            final ComboProp comboProp = (ComboProp) data.getDynamicObjectType().getProperty(fieldKey);
            final Map<String, String> map = Maps.newHashMapWithExpectedSize(comboProp.getComboItems().size());
            for (ValueMapItem item : comboProp.getComboItems()) {
                map.put(item.getValue(), item.getName().toString());
            }
            return map;
        } else {
            final BasedataProp property = (BasedataProp) data.getDynamicObjectType().getProperty(split[0]);
            final ComboProp comboProp = (ComboProp) property.getDynamicComplexPropertyType().getProperty(split[1]);
            final Map<String, String> map = Maps.newHashMapWithExpectedSize(comboProp.getComboItems().size());
            for (ValueMapItem item : comboProp.getComboItems()) {
                map.put(item.getValue(), item.getName().toString());
            }
            return map;
        }
    }

    /**
     * Removes every lower-level field whose full key and root segment are both absent from
     * needFields, then recurses. The same needFields set, taken from the top-level entity, is used
     * at every depth.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void filterNextFillField(List<ExportDataWriterFormat> nextFormats, Map<String, Object> needFields) {
        for (ExportDataWriterFormat format : nextFormats) {
            // 过滤掉 是本分录实体下非id字段但是不存在于选中id字段内记录，需要协同过滤下级分录
            Iterator<Entry<String, Map<String, Object>>> iterator1 = format.getFields().entrySet().iterator();
            while (iterator1.hasNext()) {
                Entry<String, Map<String, Object>> next = iterator1.next();
                if(!needFields.containsKey(next.getKey())){
                    String[] split = next.getKey().split("\\.");
                    if(split.length > 0 && !needFields.containsKey(split[0])){
                        iterator1.remove();
                    }
                }
            }
            filterNextFillField(format.getNext(), needFields);
        }
    }

    /**
     * 数据格式化,转化成字符串格式
     *
     * @param iDataEntityProperty 实体属性
     * @param relScale            币别精度
     * @param adminDivisionMap    行政区域map
     * @return 包含style、val、col、key的单元格数据
     */
    private static Map<String, Object> formatValue(String mainEntityName, String fieldName, Object dataObj, DynamicObject data,
                                                   String inputType, int col, String key, ExportSheetStyle styles, Map<String, String> dropdownList,
                                                   String baseinfoformat, String tmpltype, IDataEntityProperty iDataEntityProperty, int relScale, Map<Long, String> adminDivisionMap) throws ParseException {
        // Dispatches on the runtime type of dataObj to choose the cell style and text. Numbers may
        // instead be flagged isNumber so the writer can store them as numeric cells. Styles are
        // looked up by the root field name.
        String val = "";
        // "org.number" becomes "org" here, while key keeps the full template key.
        int index = fieldName.indexOf(".");
        if (index > 0) {
            fieldName = fieldName.substring(0, index);
        }
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        if (ObjectUtils.isEmpty(inputType)) {
            log.info("formatValue_inputType is null.mainEntityName:{},fieldName:{},col:{},key:{}", mainEntityName, fieldName, col, key);
        }
        // id、pid字段值转为字符串
        if (dataObj != null && ("id".equals(inputType) || "pid".equals(inputType))) {
            dataObj = String.valueOf(dataObj);
        }
        CellStyle style = null;
        if (dataObj == null) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            val = "";
        } else if (dataObj instanceof Boolean) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            val = Boolean.TRUE.equals(dataObj) ? ResManager.loadKDString("是", "ExportWriterBuilder_13", "hrmp-hies-import") : ResManager.loadKDString("否", "ExportWriterBuilder_14", "hrmp-hies-import");
        } else if (dataObj instanceof Integer || dataObj instanceof Long) {

            // The int is turned into a time string by formatTimeStr, parsed as HH:mm:ss and
            // reformatted with the date style's own pattern. An empty string from formatTimeStr
            // leaves val empty.
            if ("time".equals(inputType)) {
                style = styles.getContentDateStyle(mainEntityName, fieldName);
                val = MethodUtil.formatTimeStr((int) dataObj);
                // 转格式
                if (StringUtils.isNotEmpty(val)) {
                    val = HRDateTimeUtils.format(new SimpleDateFormat("HH:mm:ss").parse(MethodUtil.formatTimeStr((int) dataObj)), style.getDataFormatString());
                }
            } else if (iDataEntityProperty instanceof BasedataProp) {
                // 基础资料值直接按文本输出
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                val = dataObj.toString();
            } else {
                // Zero is written only when the field's zeroShow is set; otherwise val stays "".
                FieldProp fieldProp = (FieldProp) iDataEntityProperty;
                String tempval = String.valueOf(dataObj);
                boolean isZero = "0".equals(tempval);
                Map<String, Object> dataMap = Maps.newHashMap();
                dataMap.put("isZero", "N");
                style = styles.getContentDecimalStyle(mainEntityName, fieldName, dataMap);

                boolean zeroShow = fieldProp.isZeroShow();
                if (zeroShow || !"0".equals(tempval)) {
                    val = tempval;
                }

                // Values too big for a numeric cell are written as text. Their pattern drops
                // grouping and decimals, because "General" and "#,##0" both become "#".
                boolean decimalTooBig = ListDataExporter.isDecimalTooBig(dataObj.toString());
                if (decimalTooBig) {
                    String dataFormatString = style.getDataFormatString();
                    if ("General".equals(dataFormatString)) {
                        dataFormatString = "#";
                    }
                    if (dataFormatString.equals("#,##0")) {
                        dataFormatString = "#";
                    }
                    style = styles.getContentTextStyle(mainEntityName, fieldName);
                    val = styles.parseDecimal(dataFormatString, new BigDecimal(val));
                } else {
                    // When a display format exists, non-zero values become formatted text and zero
                    // keeps its raw or empty text. Without one, the cell is flagged isNumber.
                    String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
                    boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
                    if (displayFormatStrExist) {
                        if (!isZero) {
                            val = styles.parseDecimal(displayFormatString, new BigDecimal(val));
                        }
                    } else {
                        map.put("isNumber", "Y");
                    }
                }
            }
        } else if (dataObj instanceof BigDecimal) {
            DecimalProp decimalProp = (DecimalProp) iDataEntityProperty;
            BigDecimal dataVal = (BigDecimal) dataObj;
            // stripTrailingZeros turns 0.00 into "0", so any zero scale counts as zero.
            boolean isZero = "0".equals(dataVal.stripTrailingZeros().toString());
            Map<String, Object> dataMap = Maps.newHashMap();
            dataMap.put("isZero", "N");
            // 金额、单价取币别精度，其余取字段精度
            int scale;
            // Amounts and prices use the currency scale worked out in convert; every other decimal
            // uses its field scale.
            if (!(iDataEntityProperty instanceof AmountProp) && !(iDataEntityProperty instanceof PriceProp)) {
                scale = decimalProp.getScale();
            } else {
                scale = relScale;
            }
            dataMap.put("scale", scale);
            String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
            boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
            style = styles.getContentDecimalStyle(mainEntityName, fieldName, dataMap);
            boolean zeroShow = decimalProp.isZeroShow();
            // A zero cell gets "0" only with zeroShow. It is marked numeric unless a display
            // format would have applied.
            if (isZero) {
                if (zeroShow) {
                    val = "0";
                }
                if (!displayFormatStrExist) {
                    map.put("isNumber", "Y");
                }
            } else if (displayFormatStrExist) {
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                // 按精度调整显示格式的小数位数
                int dotInx = displayFormatString.indexOf(".");
                // A format without a decimal point gains one sized to the scale. "#,##0" becomes
                // "#,##0.00" at scale 2, "#,##0.000" at scale 3 and stays "#,##0" at scale 0.
                if (dotInx < 0) {
                    displayFormatString = displayFormatString.concat(".00")
                            .replaceAll("\\.00", scale > 0 ? String.format(".%0" + scale + "d", 0) : "");
                } else {
                    // A format with a decimal point is only ever shortened. "#,##0.0000" (length
                    // 10, dot at 5, 4 places) becomes "#,##0.00" at scale 2.
                    int length = displayFormatString.length();
                    int scaleCur = length - dotInx - 1;
                    if (scaleCur > scale) {
                        displayFormatString = displayFormatString.substring(0, length - (scaleCur - scale));
                    }
                }
                String parseDecimalVal = styles.parseDecimal(displayFormatString, dataVal);
                // Strips trailing zeros and then a bare dot, so "12.500" becomes "12.5" and
                // "12.000" becomes "12". It runs only when a dot is present, so whole numbers keep
                // their zeros.
                if (styles.getNoDisplayScaleZero(mainEntityName, fieldName) && parseDecimalVal.indexOf(".") > 0) {
                    parseDecimalVal = parseDecimalVal.replaceAll("0+?$", "");
                    parseDecimalVal = parseDecimalVal.replaceAll("[.]$", "");
                }
                val = parseDecimalVal;
            } else if (ListDataExporter.isDecimalTooBig(dataObj.toString())) {
                String dataFormatString = style.getDataFormatString();
                // Dropping the first four characters removes the grouping, so "#,##0.00" becomes
                // "0.00" before the value is written as text.
                if (dataFormatString.startsWith("#,##0.")) {
                    dataFormatString = dataFormatString.substring(4);
                }
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                String parseDecimalVal = styles.parseDecimal(dataFormatString, dataVal);
                if (styles.getNoDisplayScaleZero(mainEntityName, fieldName) && parseDecimalVal.indexOf(".") > 0) {
                    parseDecimalVal = parseDecimalVal.replaceAll("0+?$", "");
                    parseDecimalVal = parseDecimalVal.replaceAll("[.]$", "");
                }
                val = parseDecimalVal;
            } else {
                // Rounds through the style pattern, strips the grouping commas and parses the
                // result back, so "1,234.50" becomes 1234.50. With scale zeros hidden, 1234.5 has
                // scale 1, which is below 2, so a one-place style is taken.
                String parseDecimalVal = styles.parseDecimal(style.getDataFormatString(), dataVal);
                dataVal = new BigDecimal(parseDecimalVal.replaceAll(",", ""));
                if (styles.getNoDisplayScaleZero(mainEntityName, fieldName)) {
                    dataVal = dataVal.stripTrailingZeros();
                    int scaleCur = dataVal.scale();
                    if (scaleCur < scale) {
                        dataMap.put("scale", scaleCur);
                        style = styles.getContentDecimalStyle(mainEntityName, fieldName, dataMap);
                    }
                }
                map.put("isNumber", "Y");
                val = dataVal.toPlainString();
            }
        } else if (dataObj instanceof java.sql.Timestamp) {
            long timestamp = ((java.sql.Timestamp) dataObj).getTime();

            // Any timestamp whose property isn't a DateProp is treated as a DateTimeProp and
            // adjusted by HIESUtil before formatting.
            if (!(iDataEntityProperty instanceof DateProp)) {
                final Date date = HIESUtil.tranExptDateTimeProp(new Date(timestamp), (DateTimeProp) iDataEntityProperty, data);
                timestamp = date.getTime();
            }

            final String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
            final boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
            if (displayFormatStrExist) {
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                val = HRDateTimeUtils.format(new Date(timestamp), displayFormatString);
            } else {
                // Without a display format the style follows the input type: date, datetime, or
                // text for anything else.
                if ("date".equals(inputType)) {
                    style = styles.getContentDateStyle(mainEntityName, fieldName);
                } else if ("datetime".equals(inputType)) {
                    style = styles.getContentDatetimeStyle(mainEntityName, fieldName);
                } else {
                    style = styles.getContentTextStyle(mainEntityName, fieldName);
                }
                val = HRDateTimeUtils.format(new Date(timestamp), style.getDataFormatString());

                String mask = styles.getMask(mainEntityName, fieldName);
                // A "yyyy" mask makes the year a numeric cell with pattern "#".
                if ("yyyy".equalsIgnoreCase(mask)) {
                    style = styles.getContentDecimalStyle(mainEntityName, fieldName, "#");
                    map.put("isNumber", "Y");
                }
            }

        } else if (dataObj instanceof Date) {
            final String displayFormatString = styles.getDisplayFormatString(mainEntityName, fieldName);
            final boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
            // Plain Date values that aren't timestamps always use the date style when no display
            // format exists.
            if (displayFormatStrExist) {
                style = styles.getContentTextStyle(mainEntityName, fieldName);
                val = HRDateTimeUtils.format((Date) dataObj, displayFormatString);
            } else {
                style = styles.getContentDateStyle(mainEntityName, fieldName);
                val = HRDateTimeUtils.format((Date) dataObj, style.getDataFormatString());

                String mask = styles.getMask(mainEntityName, fieldName);
                if ("yyyy".equalsIgnoreCase(mask)) {
                    style = styles.getContentDecimalStyle(mainEntityName, fieldName, "#");
                    map.put("isNumber", "Y");
                }

            }
        } else if (dataObj instanceof DynamicObject) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            DynamicObject dy = (DynamicObject) dataObj;
            // Base data is rendered through the display format and a varchar reference shows its
            // billno; any other input type leaves the text empty. The pk is added to the cell in
            // every case.
            if ("basedata".equals(inputType)) {
                val = assembleBasedataDisplayName(dy, baseinfoformat, key);
            } else if ("varchar".equals(inputType)) {
                val = dy.getString("billno");
            }
            map.put("id", dy.getPkValue());
        } else if (dataObj instanceof MulBasedataDynamicObjectCollection) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection) dataObj;
            List<String> temp = new ArrayList<>(dynamicObjects.size());
            for (DynamicObject dy : dynamicObjects) {
                // Each link row holds the referenced base data at property index 1; links without
                // one are skipped.
                DynamicObject dynamicObject = (DynamicObject) dy.get(1);
                if (dynamicObject == null) {
                    continue;
                }
                if (TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)) {
                    temp.add(assembleBasedataDisplayName(dynamicObject, baseinfoformat, key));
                } else {
                    // 目前仅针对业务字段处理，若是其他上述逻辑需根据逻辑进行相应调整
                    final String[] split = StringUtils.split(key, ".");

                    // Export templates with a format configured, or keys without a sub-field, use
                    // the display name. Otherwise the sub-field is read and formatted recursively
                    // with its own metadata, and the last element's style becomes the cell style.
                    if (!StringUtils.isEmpty(baseinfoformat) || split.length <= 1) {
                        temp.add(assembleBasedataDisplayName(dynamicObject, baseinfoformat, key));
                    } else {
                        // 最多一级
                        String datakey = null;
                        final String entityId = dynamicObject.getDataEntityType().getName();
                        // On person F7 query entities, name and number map to person.name and
                        // person.number; other sub-fields there leave datakey null.
                        if (!"hrpi_depempf7query".equalsIgnoreCase(entityId) && !"hrpi_employeef7query".equalsIgnoreCase(entityId)) {
                            datakey = split[1];
                        } else if ("name".equalsIgnoreCase(split[1])) {
                            datakey = "person.name";
                        } else if ("number".equalsIgnoreCase(split[1])) {
                            datakey = "person.number";
                        }

                        final Object dataObj2 = dynamicObject.get(datakey);
                        final IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(entityId).getAllFields().get(datakey);
                        final Map<String, Object> result = formatValue(mainEntityName, fieldName, dataObj2, data, inputType, col, key, styles, dropdownList, baseinfoformat, tmpltype, property, 0, adminDivisionMap);
                        temp.add((String) result.get("val"));
                        style = (CellStyle) result.get("style");
                    }
                }
            }
            // Joined with commas; an empty list gives "".
            val = String.join(",", temp);
        } else if (dataObj instanceof String) {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            String strv = (String) dataObj;
            if ("dropdownList".equalsIgnoreCase(inputType)) {
                // Multi-select values arrive comma-separated. Values missing from the map or with
                // blank names are dropped, so "A,B" with only A known gives just A's name.
                String[] split = strv.split(",");
                List<String> buildList = new ArrayList<>(split.length);
                for (String va : split) {
                    String vv = dropdownList.get(va);
                    if (StringUtils.isNotBlank(vv)) {
                        buildList.add(vv);
                    }
                }
                val = String.join(",", buildList);
            } else if ("largetext".equalsIgnoreCase(inputType)) {
                // 长文本字段，样式取自原字段
                style = styles.getContentTextStyle(mainEntityName, fieldName.replace("_tag", ""));
                val = dataObj.toString();
                // 行政区域
            } else if (iDataEntityProperty instanceof AdminDivisionProp) {
                if (StringUtils.isNotBlank(dataObj)) {
                    // The text is read as a numeric region id; when no name is mapped, the raw
                    // text is kept.
                    val = adminDivisionMap.getOrDefault(Long.valueOf(dataObj.toString()), dataObj.toString());
                }
            } else {
                val = dataObj.toString();
            }

        } else {
            style = styles.getContentTextStyle(mainEntityName, fieldName);
            val = dataObj.toString();
        }

        // Every branch ends here, so a cell always has style, val, col and key, plus isNumber or
        // id where a branch set them.
        map.put("style", style);
        map.put("val", val);
        map.put("col", col);
        map.put("key", key);
        return map;
    }

    /**
     * With no format configured, the name is used. Person F7 query entities read person.name and
     * person.number, and other entities read the main name and number properties from
     * getBdMainProp. "number_name" joins them as "number##name", and any other format returns "".
     */
    private static String assembleBasedataDisplayName(DynamicObject dy, String baseinfoformat, String key) {

        if (StringUtils.isEmpty(baseinfoformat)) {
            log.info("assembleBasedataDisplayName_key:{},baseinfoformat is null", key);
            baseinfoformat = "name"; // 未配置显示格式时取名称
        }
        String valtemp = "";
        String nameField = null;
        String numberField = null;
        final String entityId = dy.getDataEntityType().getName();
        if ("hrpi_depempf7query".equalsIgnoreCase(entityId) || "hrpi_employeef7query".equalsIgnoreCase(entityId)) {
            if ("name".equalsIgnoreCase(baseinfoformat)) {
                nameField = "person.name";
            } else if ("number".equalsIgnoreCase(baseinfoformat)) {
                numberField = "person.number";
            } else if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                nameField = "person.name";
                numberField = "person.number";
            }
        } else {
            final Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityId);
            nameField = (String) bdMainProp.get("name");
            numberField = (String) bdMainProp.get("number");
        }
        switch (baseinfoformat) {
            case "name":
                valtemp = dy.getString(nameField);
                break;
            case "number":
                valtemp = dy.getString(numberField);
                break;
            case "number_name":
                valtemp = dy.getString(numberField) + "##" + dy.getString(nameField);
                break;
            default:
                break;
        }
        return valtemp;
    }

    /**
     * True only when the row's type has the property and its value is a non-null object.
     */
    private static boolean containsMainOrg(String mainOrg, DynamicObject row) {
        IDataEntityType dataEntityType = row.getDataEntityType();
        return dataEntityType.getProperties().containsKey(mainOrg) && row.getDynamicObject(mainOrg) != null;
    }

    /**
     * Reuses the row already at the current index, or starts a new one sized to the column count.
     * When parent filling is on, the first parentBillColSize parent cells, in the map's iteration
     * order, are put into the row as the same cell map objects.
     */
    private static Map<Integer, Map<String, Object>> dealChildOrEntryCopy(ExportTplDataConvertParam param, int colSize) {
        Map<Integer, Map<String, Object>> rowData = null;
        Map<Integer, Map<String, Object>> mainEntityRow = param.getExistRowDataMap().get(param.getCurrentIndex());
        if (mainEntityRow != null) {
            rowData = mainEntityRow;
        } else {
            rowData = Maps.newHashMapWithExpectedSize(colSize);
        }

        // 是否自动填充父级数据
        if (param.isFillParentDta() && param.getParentRowData() != null) {
            Iterator<Entry<Integer, Map<String, Object>>> iterator = param.getParentRowData().entrySet().iterator();
            int index = 0;
            while (iterator.hasNext()) {
                Entry<Integer, Map<String, Object>> next = iterator.next();
                if (index < param.getParentBillColSize())
                    rowData.put(next.getKey(), next.getValue());
                index++;
            }
        }

        return rowData;
    }

    /*
      <p> 人员F7字段中的人员姓名,工号,需要取值person.name,person.number
    */
    @ExcludeFromJacocoGeneratedReport
    private static String getHrPersonFieldKey(String key, Object prop) {
        String baseEntityId = ((IQueryProp) prop).getBaseEntityId();
        // Only person F7 query entities are rewritten. "emp.name" becomes "emp.person.name" and
        // "emp.number" becomes "emp.person.number", while other suffixes and keys with other than
        // two segments come back unchanged.
        if ("hrpi_depempf7query".equalsIgnoreCase(baseEntityId) || "hrpi_employeef7query".equalsIgnoreCase(baseEntityId)) {
            String[] split = key.split("\\.");
            // 只过滤两级
            if (split.length != 2) {
                log.error("getHrPersonFieldKey_key=" + key);
                return key;
            }

            if ("name".equalsIgnoreCase(split[1])) {
                key = split[0] + ".person.name";
            } else if ("number".equalsIgnoreCase(split[1])) {
                key = split[0] + ".person.number";
            }
        }

        return key;
    }

    /**
     * The row number is currentIndex + batchBaseIndex + 1, taken before convert advances the
     * index. Main entity data records its own pk and becomes lastPkId, while entry and child data
     * record that last main pk under their parent entity's name.
     */
    private static void addRowDataPkIds(ExportTplDataConvertParam param, Map<Integer, Map<String, Object>> rowDataPkIds, DynamicObject data) {
        Map<String, Object> entityMap = rowDataPkIds.computeIfAbsent(param.getCurrentIndex() + param.getBatchBaseIndex() + 1, val -> {
            return Maps.newHashMapWithExpectedSize(6);
        });
        if (param.isEntityData()) {
            entityMap.put(data.getDataEntityType().getName(), data.getPkValue());
            param.setLastPkId(data.getPkValue());
        } else {
            // 分录数据、子单据数据，直接取上次获得的主实体pkid
            final String parentName = data.getDataEntityType().getParent().getName();
            entityMap.put(parentName, param.getLastPkId());
        }
    }

    /**
     * An alias of the form "entity.field" maps the stored value to its combo display name, and a
     * value absent from a non-empty map gives null. Other aliases, or an empty map, return the
     * value unchanged.
     */
    private static Object getHRVirtualFieldDisplayName(String alias, Object val) {
        final String[] split = StringUtils.split(alias, ".");
        if (split.length == 2) {
            Map<String, String> keyValue = MethodUtil.getComboKeyValue(split[0], split[1]);
            if (ObjectUtils.isNotEmpty(keyValue)) {
                return keyValue.get(val);
            }
        }
        return val;
    }
}
