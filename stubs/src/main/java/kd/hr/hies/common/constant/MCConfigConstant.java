// Stand-in for the HR module kd.hr.hies: monitoring-centre settings, read from system properties
// (-Dhies.<name>=...) with the defaults below.
package kd.hr.hies.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

public class MCConfigConstant {

    public static boolean debugOffLineTask() {
        return Boolean.parseBoolean(prop("debugOffLineTask", "false"));
    }

    public static int getQueueSize() {
        return Integer.parseInt(prop("queueSize", "100"));
    }

    // 标准耗时(毫秒)，限定在 [1000, 10000]
    public static Integer getStandExpense() {
        return Math.max(1000, Math.min(10000, Integer.parseInt(prop("standExpense", "3000"))));
    }

    public static int getTaskDispatcherMaxThread() {
        return Math.max(1, Integer.parseInt(prop("taskDispatcherMaxThread", "4")));
    }

    public static int getWorkerMaxThread() {
        return Math.max(1, Integer.parseInt(prop("workerMaxThread", "4")));
    }

    public static String isPrintMonitorLog() {
        return prop("printMonitorLog", "false");
    }

    public static Map<String, Object> getAllConfigInfo() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("debugOffLineTask", debugOffLineTask());
        map.put("queueSize", getQueueSize());
        map.put("standExpense", getStandExpense());
        map.put("taskDispatcherMaxThread", getTaskDispatcherMaxThread());
        map.put("workerMaxThread", getWorkerMaxThread());
        map.put("printMonitorLog", isPrintMonitorLog());
        return map;
    }

    private static String prop(String name, String def) {
        return System.getProperty("hies." + name, def);
    }
}
