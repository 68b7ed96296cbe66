// Stand-in for the host platform (kd.bos): metadata of a main entity, with its entries and all their fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;
    private String mainOrg;
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        collect(this, map, null);
        return map;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        collect(this, null, map);
        return map;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities, Map<String, IDataEntityProperty> fields) {
        if (entities != null) {
            entities.put(type.getName(), type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), entities, fields);
            } else if (fields != null) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }

    public String getAppId() {
        return appId;
    }

    // stand-in: how the example/tests build metadata
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    // stand-in: how the example/tests build metadata
    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    // stand-in: caption of the entity, set by the example/tests
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(getName());
    }

    // stand-in: how the example/tests build metadata
    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
