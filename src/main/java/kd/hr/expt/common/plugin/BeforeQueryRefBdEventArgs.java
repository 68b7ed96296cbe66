/*
 * Argument type for the beforeQueryRefBd hook, built on BaseBeforeQueryRefBdEventArgs, with a
 * constructor that fills the reference query details in one call.
 */
package kd.hr.expt.common.plugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName ="查询F7基础资料前事件参数")
public class BeforeQueryRefBdEventArgs extends BaseBeforeQueryRefBdEventArgs {
    private static final long serialVersionUID = 5814540681032916849L;

    public BeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    /**
     * Passes ext and custom params to the parent, then assigns entity id, field id, base data
     * name, filters and select fields through the inherited setters, in that order.
     */
    public BeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId,
                                     String fieldId, String baseDataName, QFilter[] filters, Set<String> selectFields) {
        super(extParams, customParams);
        this.setEntityId(entityId);
        this.setFieldId(fieldId);
        this.setBaseDataName(baseDataName);
        this.setFilters(filters);
        this.setSelectFields(selectFields);
    }
}
