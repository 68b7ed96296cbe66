// Stand-in for the host platform (kd.bos): a filter condition (property, compare, value) with and/or chains,
// evaluated in memory against DynamicObjects (dotted paths; an entry field matches if any of its rows matches).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class QFilter {
    private static final Pattern EXPR = Pattern.compile(
            "\\s*([\\w.]+)\\s*(not\\s+in|in|not\\s+like|like|is\\s+not\\s+null|is\\s+null|!=|<>|>=|<=|=|>|<)\\s*(.*)",
            Pattern.CASE_INSENSITIVE);
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    // 全为数值的 in 值集合按哈希查找（大量主键时不逐个比较）；含非数值时为 null
    private volatile Set<BigDecimal> numericIn;
    private volatile int numericInSize = -1;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPR.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        int[] next = {0};
        String rest = m.group(3).trim();
        Object value = null;
        if (rest.startsWith("(") && rest.endsWith(")")) {
            List<Object> list = new ArrayList<>();
            for (String s : rest.substring(1, rest.length() - 1).split(",")) {
                list.add(literal(s, params, next));
            }
            value = list;
        } else if (!rest.isEmpty()) {
            value = literal(rest, params, next);
        }
        return new QFilter(m.group(1), m.group(2), value);
    }

    private static Object literal(String s, Object[] params, int[] next) {
        s = s.trim();
        if ("?".equals(s)) {
            return params[next[0]++];
        }
        return s.length() > 1 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    // stand-in: in-memory evaluation of this filter and its and/or chain, left to right
    public boolean test(DynamicObject obj) {
        boolean result = matches(obj);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && f.test(obj) : result || f.test(obj);
        }
        return result;
    }

    // stand-in: the rows that pass all filters (null filters ignored), sorted by "f1 desc, f2"
    public static List<DynamicObject> select(Collection<DynamicObject> rows, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row))) {
                out.add(row);
            }
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] p = item.trim().split("\\s+");
            if (!p[0].isEmpty()) {
                Comparator<DynamicObject> one = (x, y) -> compare(x.get(p[0]), y.get(p[0]));
                one = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? one.reversed() : one;
                order = order == null ? one : order.thenComparing(one);
            }
        }
        if (order != null) {
            out.sort(order);
        }
        return out;
    }

    private boolean matches(DynamicObject obj) {
        List<Object> vals = new ArrayList<>();
        if (property.matches("-?\\d+(\\.\\d+)?")) {
            vals.add(property);
        } else {
            collect(obj, property, vals);
        }
        for (Object v : vals) {
            if (matchOne(v)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) cur;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                boolean viaRef = rows instanceof MulBasedataDynamicObjectCollection
                        && (path == null || row.getDynamicObjectType().getProperty(path.split("\\.")[0]) == null);
                collect(viaRef ? row.get(1) : row, path, out);
            }
        } else if (path == null || !(cur instanceof DynamicObject)) {
            out.add(path == null ? cur : null);
        } else {
            DynamicObject d = (DynamicObject) cur;
            Object v = d.get(path);
            int dot = path.indexOf('.');
            if (v != null || dot < 0) {
                collect(v, null, out);
            } else {
                collect(d.get(path.substring(0, dot)), path.substring(dot + 1), out);
            }
        }
    }

    private boolean matchOne(Object v) {
        switch (cp) {
            case "=":
                return compare(v, value) == 0;
            case "!=":
            case "<>":
                return compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> set = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        Object n = norm(v);
        Set<BigDecimal> numbers = n instanceof BigDecimal ? numericIn(set) : null;
        if (numbers != null) {
            return numbers.contains(((BigDecimal) n).stripTrailingZeros());
        }
        for (Object o : set) {
            if (compare(v, o) == 0) {
                return true;
            }
        }
        return false;
    }

    private Set<BigDecimal> numericIn(Collection<?> set) {
        if (numericInSize != set.size()) {
            Set<BigDecimal> numbers = new HashSet<>();
            for (Object o : set) {
                Object n = norm(o);
                if (!(n instanceof BigDecimal)) {
                    numbers = null;
                    break;
                }
                numbers.add(((BigDecimal) n).stripTrailingZeros());
            }
            numericIn = numbers;
            numericInSize = set.size();
        }
        return numericIn;
    }

    private boolean like(Object v) {
        Object text = norm(v);
        if (text == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return text.toString().matches(regex.toString());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v instanceof Character || v instanceof Enum ? v.toString() : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal decimal(Object o) {
        try {
            return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            sb.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
