// Stand-in for the HR module kd.hr.hies: field-control rules of a form (per user and main organisation) and
// masking of sensitive field values; both are recorded by the example/tests through the setters below.
package kd.hr.hies.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRule;

public class SensitiveFiledUtil {
    // 表单 -> 用户 -> 主组织 -> 字段控制规则
    private static final Map<String, Map<Long, Map<Long, FieldControlRule>>> RULES = new ConcurrentHashMap<>();
    // 实体 -> 敏感字段
    private static final Map<String, Set<String>> SENSITIVE = new ConcurrentHashMap<>();

    // stand-in: how the example/tests give a user no read/export right on fields of a form for one main org
    public static void addFieldControlRule(String formId, long userId, long mainOrgId, String... fields) {
        RULES.computeIfAbsent(formId, k -> new ConcurrentHashMap<>()).computeIfAbsent(userId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(mainOrgId, k -> new FieldControlRule()).getCanNotReadFields().addAll(List.of(fields));
    }

    // stand-in: how the example/tests mark fields of an entity as sensitive (their values are masked)
    public static void addSensitiveFields(String entityId, String... fields) {
        SENSITIVE.computeIfAbsent(entityId, k -> ConcurrentHashMap.newKeySet()).addAll(List.of(fields));
    }

    public static Map<Long, FieldControlRule> getFieldControlRulesByForm(String appId, String formId) {
        long userId = RequestContext.getOrCreate().getCurrUserId();
        return new HashMap<>(RULES.getOrDefault(formId, Collections.emptyMap()).getOrDefault(userId, Collections.emptyMap()));
    }

    public static FieldControlRule getFieldControlRule(long mainOrgId, Map<Long, FieldControlRule> rules) {
        return rules == null ? null : rules.get(mainOrgId);
    }

    public static boolean isCanExport(FieldControlRule rule, String fieldKey) {
        return rule == null || !rule.getCanNotReadFields().contains(fieldKey);
    }

    public static boolean isInstanceofList(Object value) {
        return value instanceof List;
    }

    public static boolean isSpecialFormat(ListField listField) {
        return isSensitive(listField, null);
    }

    public static Object checkAndToGetDesensitizeValue(ListField listField, Object value, DynamicObject row, String mainOrg) {
        return isSensitive(listField, row.getDataEntityType().getName()) ? apply(value, SensitiveFiledUtil::mask) : value;
    }

    // 无引出权限的字段引出为空，敏感字段脱敏
    public static Object tryDeSensitiveValue(DynamicObject row, KeyValue kv, ListField listField, Object value,
                                             boolean canExport, SensitiveArgs args, String entityId) {
        if (!canExport) {
            return apply(value, v -> "");
        }
        return listField != null && isSensitive(listField, entityId) ? apply(value, SensitiveFiledUtil::mask) : value;
    }

    private static boolean isSensitive(ListField listField, String entityId) {
        IDataEntityProperty prop = listField.getSrcFieldProp();
        String key = listField.getKey();
        String field = prop != null ? prop.getName() : key == null ? null : key.substring(key.lastIndexOf('.') + 1);
        Set<String> entities = new HashSet<>();
        entities.add(entityId);
        for (IDataEntityType t = prop == null ? null : prop.getParent(); t != null; t = t.getParent()) {
            entities.add(t.getName());
        }
        return entities.stream().anyMatch(e -> e != null && SENSITIVE.getOrDefault(e, Collections.emptySet()).contains(field));
    }

    // 分录列的值是列表：逐个处理，保持列数
    private static Object apply(Object value, UnaryOperator<Object> op) {
        return value instanceof List ? ((List<?>) value).stream().map(op).collect(Collectors.toList()) : op.apply(value);
    }

    // 保留首尾字符，中间以 * 代替
    private static Object mask(Object value) {
        String s = value == null ? "" : value.toString();
        if (s.isEmpty()) {
            return value;
        }
        int keep = s.length() > 2 ? 1 : 0;
        return s.charAt(0) + "*".repeat(s.length() - 1 - keep) + (keep == 1 ? s.substring(s.length() - 1) : "");
    }
}
