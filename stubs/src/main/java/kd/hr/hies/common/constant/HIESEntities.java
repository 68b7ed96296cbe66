// Stand-in for the HR module kd.hr.hies: registers the module's own entities with the data core
// (templates, task records, system parameter, encryption and HR virtual-field settings).
package kd.hr.hies.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HIESEntities {
    // 实体元数据记录：id 与 number 都是实体编码
    public static final String ENTITY_OBJECT = "bos_entityobject";
    public static final String TEMPLATE = "hies_diaetplconf";
    public static final String TASK = "hies_taskinfo";
    public static final String SYS_PARAM = "hies_diaesysparam";
    public static final String ENCRYPT_CONF = "hies_entityencryptconf";
    public static final String VIRTUAL_ENTITY = "hies_hrvirtualentity";
    public static final String VIRTUAL_FIELD = "hies_hrvirtualfield";

    private static boolean registered;

    // stand-in: how the example/tests load the HR module's entities (idempotent)
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        main(ENTITY_OBJECT, "实体", "number,name");
        MainEntityType tpl = main(TEMPLATE, "引入引出模板", "number,name,entity:e,queryentity:e,entitytype,tmpltype,"
                + "importtype,source,enable,plugin,applyscope,creator:n");
        entry(tpl, "tpltreeentryentity", "fieldnumber,fieldname,childentity,pid:n,isimport:b,iscondgetdata:b,isvirfield:b,imptattr,"
                + "displayformat,mask,nodisplayscalezero:b");
        entry(tpl, "entityrelation", "rentity:e,relationleftprop,relationrightprop");
        entry(tpl, "entryentity", "sheetname,sheetreadrow:n");
        main(TASK, "引入引出任务", "name,entity,oprtype,creator:n,createtime:t,status,schedulestatus,result,retrynum:n,"
                + "reqparam,extparam,totalamount:n,sucamount:n,failamount:n,progress:n,totalcost:n,etime:t,inttime:t,"
                + "downloadfileurl,performancelog,systemerrlog,pluginrunlog");
        // plugin: 全局引出插件 JSON [{"Enabled":true,"ClassName":"..."}]
        MainEntityType sysParam = main(SYS_PARAM, "引入引出系统参数", "isexptautofillpentry:b,plugin");
        main(ENCRYPT_CONF, "实体字段加密配置", "entity");
        entry(main(VIRTUAL_ENTITY, "人力虚拟字段实体注册", "entity:e"), "entryentity", "leftalias,leftparentalias");
        main(VIRTUAL_FIELD, "人力虚拟字段", "fieldnumber,fieldpath,name");
        if (BusinessDataServiceHelper.loadAll(SYS_PARAM, null, null).isEmpty()) {
            BusinessDataServiceHelper.save(new DynamicObject(sysParam));
        }
    }

    // stand-in: how the example/tests fill a template's "entity"/"queryentity"/"rentity": the metadata record of an entity
    public static DynamicObject entityRef(String entityNumber) {
        register();
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_OBJECT));
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        LocaleString caption = type == null ? null : type.getDisplayName();
        ref.set("id", entityNumber);
        ref.set("number", entityNumber);
        ref.set("name", caption == null ? entityNumber : caption.toString());
        return ref;
    }

    private static MainEntityType main(String name, String caption, String fields) {
        MainEntityType type = new MainEntityType(name);
        type.setAppId("hies");
        type.setDisplayName(new LocaleString(caption));
        fields(type, fields);
        EntityMetadataCache.register(type);
        return type;
    }

    private static void entry(MainEntityType main, String name, String fields) {
        EntryType type = new EntryType(name);
        fields(type, fields);
        main.addProperty(new EntryProp(name, type));
    }

    // 字段描述 "key[:类型]"：无=文本, b=布尔, n=整数, t=日期时间, e=实体(基础资料)
    private static void fields(DynamicObjectType type, String fields) {
        for (String f : fields.split(",")) {
            String[] p = f.split(":");
            DynamicProperty prop;
            switch (p.length > 1 ? p[1] : "") {
                case "b":
                    prop = new BooleanProp();
                    break;
                case "n":
                    DecimalProp d = new DecimalProp();
                    d.setScale(0);
                    prop = d;
                    break;
                case "t":
                    prop = new DateTimeProp();
                    break;
                case "e":
                    BasedataProp b = new BasedataProp();
                    b.setBaseEntityId(ENTITY_OBJECT);
                    prop = b;
                    break;
                default:
                    prop = new TextProp();
            }
            prop.setName(p[0]);
            type.addProperty(prop);
        }
    }
}
