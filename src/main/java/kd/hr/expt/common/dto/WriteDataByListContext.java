/*
 * Per-file state for list export: the sheet being written, the header captions, number formatting,
 * sequence-column flags and the index of the last written row, on top of the workbook, file and
 * lock state inherited from WriteDataContext. A writer reads the captions and format settings,
 * writes rows into the sheet and moves the row index forward. The first-row flag starts true on
 * each new context. The id map records which entity ids have been written, keyed by entity name;
 * it is a ConcurrentHashMap, so concurrent puts of entity names are tolerated, but the per-entity
 * sets placed in it are chosen by whoever adds them.
 */
package kd.hr.expt.common.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.option.ListUserOption;

import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * @Description 列表导出的写入线程上下文
 */
public class WriteDataByListContext extends WriteDataContext {

    // 数据工作表
    private SXSSFSheet sheet;
    // 表头字段
    private List<KeyValue> fieldCaptions;
    // 最后写入的行下标，有分组栏时表头占两行
    private int currentWriteRowIndex;
    // 列表自带的配置：行号设置等
    private ListUserOption providerListUserOption;
    // 表头第一列是否为序号
    private boolean showSeq;
    // 查询结果是否含分录序号
    private boolean existFSeq;
    // 查询结果是否含序号
    private boolean existSeq;
    // 用户格式
    private FormatObject format;
    // 浮点数是否去掉末尾的零
    private boolean stripTrailingZeros;
    // 显示零值的字段
    private Set<String> zeroShow = new HashSet<>();
    // 是否为文件的第一行数据：第一行总是填充父数据
    private boolean fileFirstRow = true;
    // 已写入的实体id：实体名 - id集合
    private Map<String, Set<Object>> idSetMap = new ConcurrentHashMap<>(16);

    public SXSSFSheet getSheet() {
        return sheet;
    }

    public void setSheet(SXSSFSheet sheet) {
        this.sheet = sheet;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    public int getCurrentWriteRowIndex() {
        return currentWriteRowIndex;
    }

    public void setCurrentWriteRowIndex(int currentWriteRowIndex) {
        this.currentWriteRowIndex = currentWriteRowIndex;
    }

    public void setProviderListUserOption(ListUserOption providerListUserOption) {
        this.providerListUserOption = providerListUserOption;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setExistFSeq(boolean existFSeq) {
        this.existFSeq = existFSeq;
    }

    public void setExistSeq(boolean existSeq) {
        this.existSeq = existSeq;
    }

    public FormatObject getFormat() {
        return format;
    }

    public void setFormat(FormatObject format) {
        this.format = format;
    }

    public boolean isStripTrailingZeros() {
        return stripTrailingZeros;
    }

    public void setStripTrailingZeros(boolean stripTrailingZeros) {
        this.stripTrailingZeros = stripTrailingZeros;
    }

    public Set<String> getZeroShow() {
        return zeroShow;
    }

    /**
     * Replaces the default empty HashSet with the given set as is; passing null makes getZeroShow
     * return null instead of an empty set.
     */
    public void setZeroShow(Set<String> zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isFileFirstRow() {
        return fileFirstRow;
    }

    public void setFileFirstRow(boolean fileFirstRow) {
        this.fileFirstRow = fileFirstRow;
    }

    /**
     * There is no setter, so the map lives as long as this context, and callers add ids directly
     * into the returned live map.
     */
    public Map<String, Set<Object>> getIdSetMap() {
        return idSetMap;
    }
}
