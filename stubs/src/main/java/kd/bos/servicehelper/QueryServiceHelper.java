// Stand-in for the host platform (kd.bos): queries over the in-memory store. Rows are plain: their type has the
// selected fields ("a.b" keeps the key "a.b", "a.b as x" gives "x"); base data give their id, entry fields give one
// row per entry row. A QueryEntityType name queries its main entity left-joined with its joined entities.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.JoinEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                                String orderBys, int top) {
        List<DynamicObject> rows = rows(entityName, selectFields, filters, orderBys);
        String[][] fields = fields(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String[] f : fields) {
            rowType.addProperty(new DynamicProperty()).setName(f[1]);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        for (DynamicObject src : top > 0 && rows.size() > top ? rows.subList(0, top) : rows) {
            DynamicObject row = out.addNew();
            for (String[] f : fields) {
                Object v = src.get(f[0]);
                row.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
            }
        }
        return out;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(query(algoKey, entityName, selectFields, filters, orderBys, -1));
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows(entityName, "id", filters, orderBys)) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.getPkValue());
        }
        return new ArrayList<>(ids);
    }

    // "path [as alias]" -> {path, key}
    private static String[][] fields(String selectFields) {
        List<String[]> list = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] p = item.trim().split("(?i)\\s+as\\s+");
            if (!p[0].isEmpty()) {
                list.add(new String[]{p[0].trim(), (p.length > 1 ? p[1] : p[0]).trim()});
            }
        }
        return list.toArray(new String[0][]);
    }

    private static List<DynamicObject> rows(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> rows = type instanceof QueryEntityType ? joined((QueryEntityType) type)
                : BusinessDataServiceHelper.loadAll(entityName, null, null);
        // 分录字段按分录行展开
        Set<String> entries = new LinkedHashSet<>();
        DynamicObjectType rowType = rows.isEmpty() ? null : rows.get(0).getDynamicObjectType();
        for (String[] f : fields(selectFields)) {
            int dot = f[0].indexOf('.');
            if (dot > 0 && rowType != null && rowType.getProperty(f[0].substring(0, dot)) instanceof EntryProp) {
                entries.add(f[0].substring(0, dot));
            }
        }
        for (String entry : entries) {
            List<DynamicObject> flat = new ArrayList<>();
            for (DynamicObject row : rows) {
                DynamicObjectCollection entryRows = row.getDynamicObjectCollection(entry);
                if (entryRows.isEmpty()) {
                    flat.add(view(row, Collections.singletonMap(entry, null)));
                }
                entryRows.forEach(e -> flat.add(view(row, Collections.singletonMap(entry, e))));
            }
            rows = flat;
        }
        return QFilter.select(rows, filters, orderBys);
    }

    private static List<DynamicObject> joined(QueryEntityType type) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        for (DynamicObject main : BusinessDataServiceHelper.loadAll(type.getMainEntity(), null, null)) {
            Map<String, DynamicObject> combo = new LinkedHashMap<>();
            combo.put("", main);
            if (main.getDynamicObjectType().getProperty(type.getEntityAlias()) == null) {
                combo.put(type.getEntityAlias(), main);
            }
            combos.add(combo);
        }
        for (JoinEntity join : type.getJoinEntitys()) {
            List<DynamicObject> targets = BusinessDataServiceHelper.loadAll(join.getEntityName(), null, null);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                Object key = view(combo.get(""), combo).get(join.getJoinField());
                QFilter on = new QFilter(join.getTargetField(), "=", key);
                List<DynamicObject> matched = key == null ? Collections.emptyList() : QFilter.select(targets, new QFilter[]{on}, null);
                for (DynamicObject target : matched.isEmpty() ? Collections.<DynamicObject>singletonList(null) : matched) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(combo);
                    c.put(join.getAlias(), target);
                    next.add(c);
                }
            }
            combos = next;
        }
        List<DynamicObject> rows = new ArrayList<>();
        combos.forEach(c -> rows.add(view(c.get(""), c)));
        return rows;
    }

    // a row that reads "<part>.<path>" from the given parts and everything else from base
    private static DynamicObject view(DynamicObject base, Map<String, DynamicObject> parts) {
        return new DynamicObject(base.getDynamicObjectType()) {
            @Override
            public Object get(String name) {
                int dot = name.indexOf('.');
                String head = dot < 0 ? name : name.substring(0, dot);
                if (head.isEmpty() || !parts.containsKey(head)) {
                    return base.get(name);
                }
                DynamicObject part = parts.get(head);
                return dot < 0 || part == null ? part : part.get(name.substring(dot + 1));
            }
        };
    }
}
