// Stand-in for the HR module kd.hr.impt: import helpers.
package kd.hr.impt.business;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class ImportServiceHelper {
    private ImportServiceHelper() {
    }

    /** 历史模型实体带有 iscurrentversion 字段 */
    public static boolean hasHis(String entityId) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        return type != null && type.getProperties().containsKey("iscurrentversion");
    }
}
