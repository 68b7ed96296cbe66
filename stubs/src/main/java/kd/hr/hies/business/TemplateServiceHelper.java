// Stand-in for the HR module kd.hr.hies: template lookup; the "full" template of an entity (all its fields)
// is built from the entity's metadata and saved when none exists.
package kd.hr.hies.business;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.constant.HIESEntities;

public class TemplateServiceHelper {
    static {
        HIESEntities.register();
    }

    public static DynamicObject getFullTemplate(String entityNumber, String s, String tplType) {
        List<DynamicObject> saved = BusinessDataServiceHelper.loadAll(HIESEntities.TEMPLATE, new QFilter[]{
                new QFilter("entity.number", "=", entityNumber), new QFilter("tmpltype", "=", tplType),
                new QFilter("source", "=", "full")}, "id");
        if (!saved.isEmpty()) {
            return saved.get(0);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type == null) {
            return null;
        }
        DynamicObject tpl = new DynamicObject(EntityMetadataCache.getDataEntityType(HIESEntities.TEMPLATE));
        tpl.set("number", entityNumber + "_full_" + tplType);
        tpl.set("name", "全量模板");
        tpl.set("entity", HIESEntities.entityRef(entityNumber));
        tpl.set("tmpltype", tplType);
        tpl.set("source", "full");
        tpl.set("enable", "1");
        tpl.set("creator", RequestContext.getOrCreate().getCurrUserId());
        DynamicObjectCollection tree = tpl.getDynamicObjectCollection("tpltreeentryentity");
        Map<DynamicObject, DynamicObject> parents = new LinkedHashMap<>();
        DynamicObject root = null;
        for (EntityType entity : type.getAllEntities().values()) {
            // 分录节点挂在头实体节点下，分录字段与头字段同属头实体（childentity）
            DynamicObject node = tree.addNew();
            node.set("fieldnumber", entity.getName());
            node.set("fieldname", entity == type ? type.getDisplayName().toString() : entity.getName());
            node.set("childentity", type.getName());
            node.set("pid", 0L);
            if (root == null) {
                root = node;
            } else {
                parents.put(node, root);
            }
            for (IDataEntityProperty prop : entity.getProperties()) {
                String key = prop.getName();
                if (prop instanceof EntryProp || "id".equals(key) || "seq".equals(key)) {
                    continue;
                }
                DynamicObject field = tree.addNew();
                field.set("fieldnumber", key);
                field.set("fieldname", prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDisplayName().toString() : key);
                field.set("childentity", type.getName());
                field.set("isimport", true);
                field.set("iscondgetdata", true);
                parents.put(field, node);
            }
        }
        tpl.set("entitytype", type.getAllEntities().size() > 1 ? "MESS" : "SE");
        BusinessDataServiceHelper.save(tpl);
        // 行 id 保存后才有：每行的 pid 指向其父节点
        parents.forEach((row, parent) -> row.set("pid", parent.getPkValue()));
        BusinessDataServiceHelper.save(tpl);
        return tpl;
    }

    public static Set<String> getRelationEntitys(Long tplPkId) {
        Set<String> entities = new HashSet<>();
        DynamicObject tpl = TemplateConfService.load(tplPkId);
        if (tpl != null) {
            for (DynamicObject rel : tpl.getDynamicObjectCollection("entityrelation")) {
                entities.add(rel.getString("rentity.number"));
            }
        }
        return entities;
    }
}
