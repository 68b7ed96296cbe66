// Stand-in for the HR module kd.hr.hies: args of the "after query F7 basedata" plug-in event.
package kd.hr.hies.common.plugin;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseAfterQueryRefBdEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String extParams;
    private final String baseDataName;
    private final transient DynamicObject[] datas;

    public BaseAfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        this.extParams = extParams;
        this.baseDataName = baseDataName;
        this.datas = datas;
    }
}
