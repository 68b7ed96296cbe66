// Stand-in for the host platform (kd.bos): caption tree node of a list header (key, caption or children, extend, order).
package kd.bos.entity.datamodel;

public class KeyValue {
    public String key;
    public Object value;
    public Object[] extend;
    public Integer seq;

    public KeyValue(String key, Object value) {
        this(key, value, null, null);
    }

    public KeyValue(String key, Object value, Integer seq) {
        this(key, value, null, seq);
    }

    public KeyValue(String key, Object value, Object[] extend, Integer seq) {
        this.key = key;
        this.value = value;
        this.extend = extend;
        this.seq = seq;
    }
}
