// Stand-in for the host platform (kd.bos): data rules, answered from the rules recorded per user and entity.
package kd.bos.svc.util.permission.datarule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

public class DataRulePermissionUtil {
    private static final Map<String, QFilter> RULES = new ConcurrentHashMap<>();

    // stand-in: the example/tests restrict a user's rows of an entity
    public static void setDataRule(long userId, String entity, QFilter rule) {
        RULES.put(userId + "|" + entity, rule);
    }

    public static QFilter getDataRule(long userId, String appId, String entityNum) {
        return RULES.get(userId + "|" + entityNum);
    }
}
