/*
 * Fetches configured virtual field values for a set of people. getHRComplexObjContext groups each
 * configured field path under the entity code before its first dot. findRelateFieldDataByPerson
 * then runs one query per entity, filtering on the property that findPersonField finds referencing
 * the person entity. It merges the selected values into one map per person, keyed by field path.
 * The grouping travels inside a private HRComplexObjContext subclass, so a context of any other
 * type is rebuilt.
 */
package kd.hr.expt.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hies.business.TemplateConfService;

/**
 * @Description 人力云虚拟字段（人员相关业务字段）取数服务
 */
public class HRVirtualFieldService {
    private static final Log log = LogFactory.getLog(HRVirtualFieldService.class);

    /**
     * 每次导出构建一次：按实体归集虚拟字段 {实体编码：{字段路径：实体内属性路径}}
     */
    public static HRComplexObjContext getHRComplexObjContext() {
        VirtualFieldContext ctx = new VirtualFieldContext();
        // A path "a.b.c" is stored under entity "a" as "a.b.c" → "b.c"; null paths, paths without
        // a dot and paths starting with a dot are skipped, and a repeated path is overwritten with
        // the same value.
        for (DynamicObject field : TemplateConfService.getHRVirtualField()) {
            String fieldPath = field.getString("fieldpath");
            int dot = fieldPath == null ? -1 : fieldPath.indexOf('.');
            if (dot > 0) {
                ctx.entityFields.computeIfAbsent(fieldPath.substring(0, dot), k -> new LinkedHashMap<>())
                        .put(fieldPath, fieldPath.substring(dot + 1));
            }
        }
        return ctx;
    }

    /**
     * 查询人员的虚拟字段值
     * @param personIds 人员id
     * @param personType 人员实体：hrpi_employee / hrpi_depemp / hrpi_person
     * @param ctx 取数上下文
     * @param personIdMap 回填：数据行上的人员id - 结果key
     * @return {结果key：{字段路径：字段值}}
     */
    public static Map<Object, Map<String, Object>> findRelateFieldDataByPerson(Set<Object> personIds, String personType,
            HRComplexObjContext ctx, Map<Object, Object> personIdMap) {
        // Any context that is not this service's own type, including null, is rebuilt from the
        // template configuration.
        VirtualFieldContext fieldCtx = ctx instanceof VirtualFieldContext ? (VirtualFieldContext) ctx : (VirtualFieldContext) getHRComplexObjContext();
        // 查询结果的人员id按字符串匹配回原始id
        Map<String, Object> idMap = new HashMap<>(personIds.size());
        for (Object id : personIds) {
            idMap.put(String.valueOf(id), id);
            // personIdMap gets each id mapped to itself, so the caller's result keys are its own
            // id objects.
            personIdMap.put(id, id);
        }
        Map<Object, Map<String, Object>> result = new HashMap<>(personIds.size());
        for (Map.Entry<String, Map<String, String>> entry : fieldCtx.entityFields.entrySet()) {
            String personField = findPersonField(entry.getKey(), personType);
            if (personField == null) {
                log.info("HRVirtualFieldService_no person field, entity=" + entry.getKey() + ",personType=" + personType);
                continue;
            }
            List<String> paths = new ArrayList<>(entry.getValue().keySet());
            // The person reference is selected as personid and each property path as f0, f1, … in
            // path order: person field "person.id" with paths b.c and d gives "person.id as
            // personid, b.c as f0, d as f1".
            StringBuilder select = new StringBuilder(personField).append(" as personid");
            for (int i = 0; i < paths.size(); i++) {
                select.append(", ").append(entry.getValue().get(paths.get(i))).append(" as f").append(i);
            }
            // Only rows whose person reference is among the requested ids are read, with no sort
            // order.
            QFilter filter = new QFilter(personField, "in", personIds);
            for (DynamicObject row : QueryServiceHelper.query("HRVirtualFieldService", entry.getKey(), select.toString(), new QFilter[]{filter}, "", -1)) {
                Object personId = idMap.get(String.valueOf(row.get("personid")));
                // Rows whose person id matches no requested id by string form are ignored.
                if (personId == null) {
                    continue;
                }
                Map<String, Object> values = result.computeIfAbsent(personId, k -> new HashMap<>());
                for (int i = 0; i < paths.size(); i++) {
                    // putIfAbsent keeps the first row's value for each person and path, so further
                    // rows for the same person do not overwrite it; people without any rows get no
                    // entry in the result.
                    values.putIfAbsent(paths.get(i), row.get("f" + i));
                }
            }
        }
        return result;
    }

    /**
     * 实体上引用该人员实体的字段
     */
    private static String findPersonField(String entityNumber, String personType) {
        // The person entity itself is matched on its own primary key.
        if (entityNumber.equals(personType)) {
            return "id";
        }
        // An unknown entity number yields null, which the caller logs before skipping that entity.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        if (entityType == null) {
            return null;
        }
        // The first basedata property whose base entity is the person entity, or that entity
        // number with an f7query suffix, is used; its id subproperty becomes both filter and
        // select field.
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof IBasedataField) {
                String baseEntityId = ((IBasedataField) prop).getBaseEntityId();
                if (personType.equals(baseEntityId) || (personType + "f7query").equals(baseEntityId)) {
                    return prop.getName() + ".id";
                }
            }
        }
        return null;
    }

    /**
     * entityFields keeps configuration order both per entity and per path within an entity.
     */
    private static class VirtualFieldContext extends HRComplexObjContext {
        private final Map<String, Map<String, String>> entityFields = new LinkedHashMap<>();
    }
}
