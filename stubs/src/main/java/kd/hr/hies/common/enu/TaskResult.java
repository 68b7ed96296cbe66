// Stand-in for the HR module kd.hr.hies: task outcome.
package kd.hr.hies.common.enu;

public enum TaskResult {
    SUCCESS, FAIL
}
