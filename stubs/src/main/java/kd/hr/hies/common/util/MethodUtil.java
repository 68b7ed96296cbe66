// Stand-in for the HR module kd.hr.hies: task cache keys, thread context, page save/recovery, template entities,
// list helpers, sheet names, metadata lookups and JVM sampling.
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPool;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class MethodUtil {
    private static final Log log = LogFactory.getLog(MethodUtil.class);

    public static String getTaskCachePath(String taskId, String type, String key) {
        return "hies/" + type + "/" + taskId + "/" + key;
    }

    public static void syncRequestTraceId(RequestContext rc) {
        if (rc != null) {
            RequestContext.set(rc);
        }
    }

    // 保存页面以便恢复：页面参数(含类型)的 JSON 与页面缓存
    public static Map<String, Object> getRecoveryViewParams(String pageId) {
        Map<String, Object> map = new HashMap<>(2);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view != null) {
            FormShowParameter p = view.getFormShowParameter();
            JSONObject page = new JSONObject();
            page.put("type", p.getClass().getName());
            // 按字段写出(含类型)，列表的过滤条件等无公开 getter 的内容也随页面保存
            page.put("param", com.alibaba.fastjson2.JSON.toJSONString(p, JSONWriter.Feature.FieldBased,
                    JSONWriter.Feature.WriteClassName, JSONWriter.Feature.NotWriteHashMapArrayListClassName));
            map.put("pageJson", page.toJSONString());
            map.put("cacheMap", JSON.toJSONString(view.getPageCache().getAll()));
        }
        return map;
    }

    // 按保存的页面参数重新打开页面(列表参数打开列表页)，并恢复页面缓存
    public static IFormView recoveryView(String pageJson, Map<String, String> cacheMap) {
        if (pageJson == null) {
            return null;
        }
        JSONObject page = JSON.parseObject(pageJson);
        FormShowParameter p;
        try {
            p = (FormShowParameter) com.alibaba.fastjson2.JSON.parseObject(page.getString("param"),
                    Class.forName(page.getString("type")), JSONReader.autoTypeFilter("kd."), JSONReader.Feature.FieldBased);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        IFormView view = FormView.open(p);
        if (cacheMap != null) {
            cacheMap.forEach(view.getPageCache()::put);
        }
        return view;
    }

    public static boolean releaseView(IFormView view) {
        try {
            view.close();
            return true;
        } catch (RuntimeException e) {
            log.error(e);
            return false;
        }
    }

    // 模板用到的全部实体：主实体与关联实体
    public static List<String> getTplAllEntitys(DynamicObject tpl) {
        List<String> entities = new ArrayList<>();
        entities.add(tpl.getString("entity.number"));
        for (DynamicObject rel : tpl.getDynamicObjectCollection("entityrelation")) {
            String number = rel.getString("rentity.number");
            if (number != null && !entities.contains(number)) {
                entities.add(number);
            }
        }
        return entities;
    }

    // 工作簿中已有同名工作表时追加序号
    public static String checkSheetRepeatName(String name, String originName, int index, SXSSFWorkbook wb) {
        if (wb.getSheetIndex(name) < 0) {
            return name;
        }
        String suffix = "(" + (index + 1) + ")";
        String base = originName.length() + suffix.length() > 31 ? originName.substring(0, 31 - suffix.length()) : originName;
        return checkSheetRepeatName(base + suffix, originName, index + 1, wb);
    }

    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>();
        int size = source.size();
        for (int i = 0, from = 0; i < n; i++) {
            int to = from + size / n + (i < size % n ? 1 : 0);
            result.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }

    public static <T> List<T> arrayToList(T[] array) {
        return array == null ? null : new ArrayList<>(Arrays.asList(array));
    }

    public static String formatTimeStr(int seconds) {
        if (seconds < 0) {
            return "";
        }
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    // 基础资料的名称、编码字段
    public static Map<String, Object> getBdMainProp(String entityId) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        Map<String, IDataEntityProperty> fields = type == null ? null : type.getAllFields();
        Map<String, Object> map = new HashMap<>(2);
        map.put("name", fields == null || fields.containsKey("name") ? "name" : "number");
        map.put("number", fields == null || fields.containsKey("number") ? "number" : "id");
        return map;
    }

    public static Map<String, String> getComboKeyValue(String entityId, String field) {
        Map<String, String> map = new LinkedHashMap<>();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        IDataEntityProperty prop = type == null ? null : type.getAllFields().get(field);
        if (prop instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                map.put(item.getValue(), item.getName().toString());
            }
        }
        return map;
    }

    public static String getRouteAppId(String appId) {
        return appId == null || appId.isEmpty() ? "hies" : appId;
    }

    public static Object getMemoryConfig() {
        Runtime rt = Runtime.getRuntime();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("maxMemoryMB", rt.maxMemory() >> 20);
        map.put("totalMemoryMB", rt.totalMemory() >> 20);
        map.put("processors", rt.availableProcessors());
        map.put("jvmArgs", ManagementFactory.getRuntimeMXBean().getInputArguments());
        return map;
    }

    public static Map<String, String> samplingCpuMem() {
        Runtime rt = Runtime.getRuntime();
        Map<String, String> map = new HashMap<>(2);
        map.put("memory", ((rt.totalMemory() - rt.freeMemory()) >> 20) + "MB/" + (rt.maxMemory() >> 20) + "MB");
        map.put("cpu", String.valueOf(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()));
        return map;
    }

    public static void shutdownNowThreadPool(ThreadPool pool) {
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    public static void printPlugins(List<?> plugins) {
        List<String> names = new ArrayList<>();
        if (plugins != null) {
            plugins.forEach(p -> names.add(p.getClass().getName()));
        }
        log.info("export plugins: " + names);
    }
}
