// Stand-in for the HR module kd.hr.hies: template type (template field "tmpltype").
package kd.hr.hies.common.enu;

public enum TemplateTypeEnum {
    IMPT, EXPT;

    public String getCode() {
        return name();
    }
}
