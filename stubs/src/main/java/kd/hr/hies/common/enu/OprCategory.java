// Stand-in for the HR module kd.hr.hies: operation category ("OprCategory" custom parameter of the export form).
package kd.hr.hies.common.enu;

public enum OprCategory {
    EXPORT_BY_IMPTTPL, EXPORT_BY_EXPTTPL;

    /** 模板引入类型 importtype 为删除 */
    public static boolean isDelete(String importType) {
        return "delete".equalsIgnoreCase(importType);
    }

    public static boolean isExportByExptpl(String oprCategory) {
        return EXPORT_BY_EXPTTPL.name().equalsIgnoreCase(oprCategory);
    }
}
