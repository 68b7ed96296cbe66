// Stand-in for the HR module kd.hr.hies: cell styles of an export workbook (title, text, date, number) and the
// template's per-field display settings and merged-header entities.
package kd.hr.hies.business.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TimeProp;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {
    private final Workbook wb;
    private final Map<String, CellStyle> styles = new HashMap<>();
    /** 实体.字段 -> 模板字段行（显示格式 displayformat、掩码 mask、nodisplayscalezero） */
    private final Map<String, DynamicObject> fieldConf = new HashMap<>();
    /** 表头有合并列（两行表头）的实体 */
    private final Set<String> mergeColEntities = new HashSet<>();

    /** tpl 为模板（hies_diaetplconf），列表导出时为 null */
    public ExportSheetStyle(Workbook wb, DynamicObject tpl) {
        this.wb = wb;
        if (tpl == null) {
            return;
        }
        for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            String entity = row.getString("childentity");
            String key = row.getString("fieldnumber");
            if (row.getLong("pid") == 0 || entity == null || key == null) {
                continue;
            }
            // 分录字段去掉分录标识前缀
            MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
            String head = key.split("\\.")[0];
            if (type != null && key.length() > head.length() && type.getAllEntities().get(head) instanceof EntryType) {
                key = key.substring(head.length() + 1);
            }
            fieldConf.put(entity + "." + key.split("\\.")[0], row);
            if (key.contains(".")) { // 基础资料下级属性：字段名称合并在上、属性名称在下
                mergeColEntities.add(entity);
            }
        }
    }

    public CellStyle getTitleStyle(String align) {
        HorizontalAlignment alignment = "left".equals(align) ? HorizontalAlignment.LEFT
                : "right".equals(align) ? HorizontalAlignment.RIGHT : HorizontalAlignment.CENTER;
        return style("title-" + alignment, null, alignment);
    }

    public CellStyle getContentTextStyle(String entity, String field) {
        return style("@", "@", null);
    }

    public CellStyle getContentDateStyle(String entity, String field) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        boolean time = type != null && type.getAllFields().get(field) instanceof TimeProp;
        return getContentDecimalStyle(entity, field, time ? "HH:mm:ss" : "yyyy-MM-dd");
    }

    public CellStyle getContentDatetimeStyle(String entity, String field) {
        return getContentDecimalStyle(entity, field, "yyyy-MM-dd HH:mm:ss");
    }

    public CellStyle getContentDecimalStyle(String entity, String field, String format) {
        return style(format, format, null);
    }

    /** dataMap: scale（小数位数） */
    public CellStyle getContentDecimalStyle(String entity, String field, Map<String, Object> dataMap) {
        Object scale = dataMap == null ? null : dataMap.get("scale");
        int s = scale instanceof Number ? ((Number) scale).intValue() : 0;
        return getContentDecimalStyle(entity, field, s > 0 ? "#,##0." + "0".repeat(s) : "#,##0");
    }

    public String getDisplayFormatString(String entity, String field) {
        return conf(entity, field, "displayformat");
    }

    public String getMask(String entity, String field) {
        return conf(entity, field, "mask");
    }

    public boolean getNoDisplayScaleZero(String entity, String field) {
        return Boolean.parseBoolean(conf(entity, field, "nodisplayscalezero"));
    }

    public boolean isExistMergeCol(String entityId) {
        return mergeColEntities.contains(entityId);
    }

    public String parseDecimal(String format, BigDecimal value) {
        if (format == null || format.isEmpty() || "General".equals(format)) {
            return value.toPlainString();
        }
        try {
            DecimalFormat decimalFormat = new DecimalFormat(format);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            return decimalFormat.format(value);
        } catch (IllegalArgumentException e) {
            return value.toPlainString();
        }
    }

    private String conf(String entity, String field, String prop) {
        DynamicObject row = fieldConf.get(entity + "." + field);
        if (row == null || !row.getDynamicObjectType().getProperties().containsKey(prop)) {
            return "";
        }
        String value = row.getString(prop);
        return value == null ? "" : value;
    }

    private synchronized CellStyle style(String key, String format, HorizontalAlignment titleAlign) {
        return styles.computeIfAbsent(key, k -> {
            CellStyle style = wb.createCellStyle();
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            if (format != null) {
                style.setDataFormat(wb.createDataFormat().getFormat(format));
            }
            if (titleAlign != null) {
                Font font = wb.createFont();
                font.setBold(true);
                style.setFont(font);
                style.setAlignment(titleAlign);
                style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            return style;
        });
    }
}
