// Stand-in for the host platform (kd.bos): the properties of an entity type, addressable by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (Objects.equals(p.getName(), name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
