// Stand-in for the HR module kd.hr.hies: task types used in the task cache keys.
package kd.hr.hies.common.constant;

public class ImportCacheKeyType {
    public static final String EXPORT = "export";
}
