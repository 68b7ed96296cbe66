// Stand-in for the host platform (kd.bos): a data entity; values by property name, index or dotted path ("org.name").
// Base-data values may be set as ids: they are resolved from the in-memory store when read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    // stand-in: how the example/tests create data
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return value(p);
        }
        Object v = values.get(name);
        int dot = name.indexOf('.');
        if (v != null || dot < 0) {
            return v;
        }
        Object head = get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    private Object value(DynamicProperty p) {
        String name = p.getName();
        Object v = values.get(name);
        if (v == null && p instanceof EntryProp) {
            return values.computeIfAbsent(name, k -> new DynamicObjectCollection(((EntryProp) p).getItemType()));
        }
        if (v == null && p instanceof MulBasedataProp) {
            return values.computeIfAbsent(name, k -> new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getItemType()));
        }
        if (v != null && !(v instanceof DynamicObject) && p instanceof BasedataProp) {
            // 基础资料按id从存储中取
            DynamicObject ref = BusinessDataServiceHelper.loadSingle(((BasedataProp) p).getBaseEntityId(),
                    new QFilter[]{new QFilter("id", "=", v)});
            if (ref != null && !CachedLoadReferenceObjectManager.isRefBasedataCacheDisabled()) {
                values.put(name, ref);
            }
            return ref;
        }
        return v;
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    // stand-in: the platform's set by property object, as set by name
    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        ISimpleProperty pk = type.getPrimaryKey();
        if (value instanceof Number && p != null && p == pk) {
            value = ((Number) value).longValue();
        } else if (value instanceof Number && p instanceof DecimalProp && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        } else if (value instanceof String && p instanceof MuliLangTextProp) {
            value = new LocaleString((String) value);
        } else if (value != null && p instanceof MulBasedataProp && !(value instanceof MulBasedataDynamicObjectCollection)) {
            MulBasedataDynamicObjectCollection links = new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getItemType());
            Collection<?> refs = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            for (Object o : refs) {
                DynamicObject link = links.addNew();
                link.set("fbasedataid", o);
                link.set("fbasedataid_id", o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
            }
            value = links;
        }
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v
                : (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        BigDecimal n = number(v);
        return n != null ? n.signum() != 0 : v != null && "true".equalsIgnoreCase(v.toString().trim());
    }

    public int getInt(String name) {
        BigDecimal n = number(get(name));
        return n == null ? 0 : n.intValue();
    }

    public long getLong(String name) {
        BigDecimal n = number(get(name));
        return n == null ? 0L : n.longValue();
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return get(pk != null ? pk.getName() : "id");
    }

    // stand-in: reads from the in-memory store hand out copies (entry rows copied, references shared)
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                ((DynamicObjectCollection) v).forEach(r -> rows.add(r.copy()));
                v = rows;
            }
            c.values.put(k, v);
        });
        return c;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
