// Stand-in for the platform class kd.hr.hies.common.dto.KeyValue, written from this project's calls.
package kd.hr.hies.common.dto;

import java.io.Serializable;

public class KeyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private Object value;
    private Object[] extend;
    private int seq;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public KeyValue(String key, Object value, int seq) {
        this(key, value);
        this.seq = seq;
    }

    public KeyValue(String key, Object value, Object[] extend, int seq) {
        this(key, value, seq);
        this.extend = extend;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object[] getExtend() {
        return extend;
    }

    public int getSeq() {
        return seq;
    }
}
