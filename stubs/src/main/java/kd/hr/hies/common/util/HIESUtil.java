// Stand-in for the HR module kd.hr.hies: helpers (sheet names, header codes, global plug-ins, default plug-in rules).
package kd.hr.hies.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.constant.HIESEntities;
import kd.hr.impt.business.ImportServiceHelper;

public class HIESUtil {
    static {
        HIESEntities.register();
    }

    public static String formatException(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    // 系统参数中配置的全局引出插件
    public static String getGlobalPlugins() {
        DynamicObject sysParam = BusinessDataServiceHelper.loadSingle(HIESEntities.SYS_PARAM, (QFilter[]) null);
        return sysParam == null ? null : sysParam.getString("plugin");
    }

    // 工作表名：去掉非法字符，最长 31 个字符
    public static String getLegalSheetName(String name, String tmplType) {
        String legal = name == null ? "" : HIESConstant.SpecCharPattern.matcher(name).replaceAll("").trim();
        if (legal.isEmpty()) {
            legal = "Sheet";
        }
        return legal.length() > 31 ? legal.substring(0, 31) : legal;
    }

    // "名称(编码)" -> "编码"；没有括号时原样返回
    public static String getSplitValue(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim().replace('（', '(').replace('）', ')');
        int start = v.lastIndexOf('(');
        return v.endsWith(")") && start >= 0 ? v.substring(start + 1, v.length() - 1).trim() : v;
    }

    public static boolean needLoadHisModelPlugin(String entity) {
        return ImportServiceHelper.hasHis(entity);
    }

    public static boolean needLoadOdcFilterPlugin(String entity, List<String> entityIds) {
        return entityIds != null && entityIds.contains(entity);
    }

    // 宿主中日期时间字段不做时区转换，按原值引出
    public static Date tranExptDateTimeProp(Date date, DateTimeProp prop, DynamicObject data) {
        return date;
    }
}
