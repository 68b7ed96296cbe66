// Stand-in for the HR module kd.hr.hbp: date formatting with Java or simple Excel-like patterns.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRDateTimeUtils {
    private static final String DEFAULT = "yyyy-MM-dd HH:mm:ss";

    private HRDateTimeUtils() {
    }

    public static String format(Date date) {
        return format(date, DEFAULT);
    }

    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        if (pattern == null || "General".equals(pattern) || !pattern.matches(".*[yMdHhms].*")) {
            pattern = DEFAULT;
        } else if (pattern.indexOf('M') < 0 && !pattern.matches(".*[Hhs].*")) {
            pattern = pattern.replace('m', 'M'); // Excel 日期格式 yyyy-mm-dd
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
