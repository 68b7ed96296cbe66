// Stand-in for the HR module kd.hr.hbp: writes operation-log rows into the store (entity "hbp_operatelog").
package kd.hr.hbp.business.service.operatelog;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OperateLogService {
    private static final String ENTITY = "hbp_operatelog";
    private static final MainEntityType TYPE = new MainEntityType(ENTITY);

    static {
        for (String name : new String[]{"appid", "formid", "opkey", "opname", "opdesc", "args", "opuser"}) {
            TextProp prop = new TextProp();
            prop.setName(name);
            TYPE.addProperty(prop);
        }
        DateTimeProp time = new DateTimeProp();
        time.setName("optime");
        TYPE.addProperty(time);
        EntityMetadataCache.register(TYPE);
    }

    private OperateLogService() {
    }

    public static void commonWriteLog(String appId, String formId, String opKey, MultiLangEnumBridge opName,
                                      MultiLangEnumBridge opDesc, String[] args) {
        DynamicObject row = new DynamicObject(TYPE);
        row.set("appid", appId);
        row.set("formid", formId);
        row.set("opkey", opKey);
        row.set("opname", String.valueOf(opName));
        row.set("opdesc", String.valueOf(opDesc));
        row.set("args", args == null ? "" : String.join(",", args));
        RequestContext rc = RequestContext.get();
        row.set("opuser", rc == null ? null : String.valueOf(rc.getCurrUserId()));
        row.set("optime", new Date());
        BusinessDataServiceHelper.save(row);
    }
}
