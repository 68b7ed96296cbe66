// Stand-in for the host platform (kd.bos): ORM facade over the in-memory store.
package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, 1).isEmpty();
    }
}
