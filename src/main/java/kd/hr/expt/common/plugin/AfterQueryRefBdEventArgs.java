/*
 * Argument type for the afterQueryRefBd hook that adds nothing to BaseAfterQueryRefBdEventArgs
 * beyond its serial version id.
 */
package kd.hr.expt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "F7基础资料查询后事件参数")
public class AfterQueryRefBdEventArgs extends BaseAfterQueryRefBdEventArgs {
    private static final long serialVersionUID = 3890553998184091183L;

    /**
     * Forwards ext params, the base data name and the queried array unchanged to the parent
     * constructor.
     */
    public AfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams, baseDataName, datas);
    }
}
