// Stand-in for the HR module kd.hr.hies: import/export operation type.
package kd.hr.hies.common.enu;

public enum OprType {
    EXPORT("export");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
