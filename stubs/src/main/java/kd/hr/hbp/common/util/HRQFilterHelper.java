// Stand-in for the HR module kd.hr.hbp: common filters.
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public final class HRQFilterHelper {
    private HRQFilterHelper() {
    }

    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }
}
