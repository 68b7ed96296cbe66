// Stand-in for the HR module kd.hr.hies: base of plug-in event args (user extra parameter and custom parameters).
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;
    private String extParams;
    private final ConcurrentHashMap<String, Object> customParams;

    protected AbstractEventArgs() {
        this(null, null);
    }

    protected AbstractEventArgs(String extParams) {
        this(extParams, null);
    }

    protected AbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        this.extParams = extParams;
        this.customParams = customParams == null ? new ConcurrentHashMap<>() : customParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
