// Stand-in for the HR module kd.hr.hies: shared constants.
package kd.hr.hies.common.constant;

import java.util.regex.Pattern;

public class HIESConstant {
    // Excel 工作表名称不允许的字符
    public static final Pattern SpecCharPattern = Pattern.compile("[\\[\\]:*?/\\\\：？／＼［］]");
}
