// Stand-in for the host platform (kd.bos): the in-memory store of business data, by entity name.
// Saved objects are kept as they are; reads evaluate QFilters and order-by and hand out copies.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    public static DynamicObject[] load(Object[] pkIds, MainEntityType type) {
        return loadAll(type.getName(), new QFilter[]{new QFilter("id", "in", pkIds)}, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = loadAll(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    // stand-in: all rows of an entity that pass the filters, in order-by order (else in saving order)
    public static List<DynamicObject> loadAll(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows;
        synchronized (STORE) {
            rows = new ArrayList<>(STORE.getOrDefault(entityName, new LinkedHashMap<>()).values());
        }
        List<DynamicObject> copies = new ArrayList<>();
        QFilter.select(rows, filters, orderBy).forEach(o -> copies.add(o.copy()));
        return copies;
    }

    // stand-in: how the example/tests store data; gives ids (main and entry rows) and entry seq when missing
    public static void save(DynamicObject... objs) {
        synchronized (STORE) {
            for (DynamicObject obj : objs) {
                assignIds(obj);
                STORE.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new LinkedHashMap<>()).put(obj.getPkValue(), obj);
            }
        }
    }

    // stand-in: removes the rows of an entity that pass the filters
    public static void delete(String entityName, QFilter[] filters) {
        synchronized (STORE) {
            Map<Object, DynamicObject> rows = STORE.getOrDefault(entityName, new LinkedHashMap<>());
            QFilter.select(new ArrayList<>(rows.values()), filters, null).forEach(o -> rows.remove(o.getPkValue()));
        }
    }

    private static void assignIds(DynamicObject obj) {
        long id = obj.getLong("id");
        if (id == 0L) {
            obj.set("id", SEQUENCE.incrementAndGet());
        } else {
            SEQUENCE.accumulateAndGet(id, Math::max);
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }
}
