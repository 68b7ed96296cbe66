// Stand-in for the HR module kd.hr.hies: task state.
package kd.hr.hies.common.enu;

public enum TaskState {
    TERMINATED, FINISHED
}
