// Stand-in for the HR module kd.hr.hbp: coverage-exclusion marker (no effect here).
package kd.hr.hbp.business.util;

public @interface ExcludeFromJacocoGeneratedReport {
}
