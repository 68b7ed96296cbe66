/*
 * Gives the beforeQueryPrimaryKeys hook an order-by string and a QFilter array, both null until
 * set and held as the references passed in.
 */
package kd.hr.expt.common.plugin;

import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.dto.ExportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 查询符合条件的实体主键前事件参数
 */
@SdkPublic(scriptName = "查询符合条件的实体主键前事件参数")
public class BeforeQueryPrimaryKeysEventArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = -3276764647899607910L;

    /** 排序列 **/
    private String orderby;

    /** 查询参数 **/
    private QFilter[] qFilters;

    public BeforeQueryPrimaryKeysEventArgs(ExportContext context) {
        super(context);
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    /**
     * The array is kept as given, so writes into its slots after setting are seen by later
     * getqFilters callers.
     */
    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }
}
