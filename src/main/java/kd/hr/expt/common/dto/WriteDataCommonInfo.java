/*
 * Export settings computed once and shared by the per-file writer contexts: the list control and
 * view, number formatting, sequence-column flags, masking arguments, field control rules,
 * administrative division names, header captions and the fields that show zero values. Many of
 * these mirror fields of WriteDataContext and WriteDataByListContext (format, stripTrailingZeros,
 * sequence flags, sensitiveArgs, fieldControlRules, adminDivisionMap, fieldCaptions, zeroShow), so
 * a per-file context can take its values from here instead of recomputing them. Every setter
 * stores the reference it is given, and every getter returns that same reference.
 */
package kd.hr.expt.common.dto;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.permission.api.FieldControlRule;

/**
 * @Description 各写入线程上下文共用的信息
 */
public class WriteDataCommonInfo {

    // 列表控件
    private BillList billList;
    // 列表页面
    private IFormView view;
    // 浮点数是否去掉末尾的零
    private boolean stripTrailingZeros;
    // 用户格式
    private FormatObject format;
    // 列表自带的配置：行号设置等
    private ListUserOption providerListUserOption;
    // 查询结果是否含分录序号
    private boolean existFSeq;
    // 查询结果是否含序号
    private boolean existSeq;
    // 表头第一列是否为序号
    private boolean showSeq;
    // 脱敏参数
    private SensitiveArgs sensitiveArgs;
    // 字段控制规则
    private Map<Long, FieldControlRule> fieldControlRules;
    // 表头字段，第一个文件生成表头后缓存
    private List<KeyValue> fieldCaptions;
    // 显示零值的字段
    private Set<String> zeroShow;
    // 行政区划名称
    private Map<Long, String> adminDivisionMap;

    public void setBillList(BillList billList) {
        this.billList = billList;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isStripTrailingZeros() {
        return stripTrailingZeros;
    }

    public void setStripTrailingZeros(boolean stripTrailingZeros) {
        this.stripTrailingZeros = stripTrailingZeros;
    }

    public FormatObject getFormat() {
        return format;
    }

    public void setFormat(FormatObject format) {
        this.format = format;
    }

    public ListUserOption getProviderListUserOption() {
        return providerListUserOption;
    }

    public void setProviderListUserOption(ListUserOption providerListUserOption) {
        this.providerListUserOption = providerListUserOption;
    }

    public boolean isExistFSeq() {
        return existFSeq;
    }

    public void setExistFSeq(boolean existFSeq) {
        this.existFSeq = existFSeq;
    }

    public boolean isExistSeq() {
        return existSeq;
    }

    public void setExistSeq(boolean existSeq) {
        this.existSeq = existSeq;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public SensitiveArgs getSensitiveArgs() {
        return sensitiveArgs;
    }

    public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
        this.sensitiveArgs = sensitiveArgs;
    }

    /**
     * Keyed by a Long id; the same map object can end up referenced by several per-file contexts,
     * so changes made through one are visible to all of them.
     */
    public Map<Long, FieldControlRule> getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(Map<Long, FieldControlRule> fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    /**
     * Stores the list itself rather than a copy, so every file built from it shares one header
     * list; changing that list after the first file would alter the headers of later files.
     */
    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }

    // 拆分文件时新的列表上下文不再计算表头，需从这里取显示零值的字段
    public Set<String> getZeroShow() {
        return zeroShow;
    }

    /**
     * Stored as given, so every split file's context that reads it shares one set with the others.
     */
    public void setZeroShow(Set<String> zeroShow) {
        this.zeroShow = zeroShow;
    }

    /**
     * Maps a Long id to its display name; it stays null until set, so readers must handle a
     * missing map.
     */
    public Map<Long, String> getAdminDivisionMap() {
        return adminDivisionMap;
    }

    public void setAdminDivisionMap(Map<Long, String> adminDivisionMap) {
        this.adminDivisionMap = adminDivisionMap;
    }
}
