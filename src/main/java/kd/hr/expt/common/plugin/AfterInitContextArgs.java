/*
 * Carries export tuning options that a plugin may set after the export context is built: serial
 * querying, a standard data volume, select-by-list filtering, temp-table use, a per-file row
 * limit, a file name and a query thread limit. Every option starts null, and two setters
 * range-check their input by throwing KDBizException rather than storing a bad value.
 */
package kd.hr.expt.common.plugin;

import kd.bos.exception.KDBizException;
import kd.hr.expt.business.template.ExportByListHeaderWriter;
import kd.hr.expt.common.dto.ExportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "初始化上下文后事件参数")
public class AfterInitContextArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = 8150572779147838909L;
    /** 是否串行查询赋值 **/
    private Boolean serialModel;

    /** 标准数据量 **/
    private Integer queyStandExpense;

    /** 明细设置过滤条件时选择(或排除)导出单据 **/
    private Boolean isFilterToSelectByList;

    /** 明细查询是否启用临时表性能优化 **/
    private Boolean allowUseTempTableBySelect;

    /**  拆分excel,每个excel的容量行数(单sheet容量范围:10万到104.8万之间) **/
    private Integer splitExcelMaxRowCount;

    /**  自定义导出excel名称 **/
    @Deprecated
    private String fileName;

    /** 组合导出查询数据时最大线程数 **/
    private String cusQueryMaxThread;

    /**
     * Passes the context to the base class, which takes the ext params and custom params from it;
     * the options themselves stay null until set.
     */
    public AfterInitContextArgs(ExportContext context) {
        super(context);
    }

    public Boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(Boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Boolean getFilterToSelectByList() {
        return isFilterToSelectByList;
    }

    public void setFilterToSelectByList(Boolean filterToSelectByList) {
        isFilterToSelectByList = filterToSelectByList;
    }

    public Integer getQueyStandExpense() {
        return queyStandExpense;
    }

    public void setQueyStandExpense(Integer queyStandExpense) {
        // Accepts 1000 through 10000 inclusive: 1000 and 10000 are stored, while null, 999 or
        // 10001 throw and leave the previous value in place.
        if(queyStandExpense == null || queyStandExpense < 1000 ||queyStandExpense > 10000){
            throw new KDBizException("please set queyStandExpense a legal value.");
        }
        this.queyStandExpense = queyStandExpense;
    }

    public Boolean getAllowUseTempTableBySelect() {
        return allowUseTempTableBySelect;
    }

    public void setAllowUseTempTableBySelect(Boolean allowUseTempTableBySelect) {
        this.allowUseTempTableBySelect = allowUseTempTableBySelect;
    }

    public Integer getSplitExcelMaxRowCount() {
        return splitExcelMaxRowCount;
    }

    public void setSplitExcelMaxRowCount(Integer splitExcelMaxRowCount) {
        // Accepts 100000 up to ExportByListHeaderWriter.MAX_ROW_SIZE inclusive; null or 99999
        // throws before the field is touched, so an earlier valid value survives.
        if(splitExcelMaxRowCount == null || splitExcelMaxRowCount < 100000 || splitExcelMaxRowCount > ExportByListHeaderWriter.MAX_ROW_SIZE){
            throw new KDBizException("please set splitExcelMaxRowCount a legal value.");
        }
        this.splitExcelMaxRowCount = splitExcelMaxRowCount;
    }

    public String getFileName() {
        return fileName;
    }
    @Deprecated
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCusQueryMaxThread() {
        return cusQueryMaxThread;
    }

    /**
     * Stored as text with no parsing or range check, so any string, null included, is kept as
     * given.
     */
    public void setCusQueryMaxThread(String cusQueryMaxThread) {
        this.cusQueryMaxThread = cusQueryMaxThread;
    }
}
