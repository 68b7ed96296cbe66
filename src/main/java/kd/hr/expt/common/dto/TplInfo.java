/*
 * Serializable holder for a template's numeric pk id, its name and an entityPwd string.
 */
package kd.hr.expt.common.dto;

import java.io.Serializable;

public class TplInfo implements Serializable {

    /**
     * A primitive long, so it is never null; it stays -1 until setTplPkId is called.
     */
    private long tplPkId = -1L;

    public long getTplPkId() {
        return tplPkId;
    }

    public String getTplName() {
        return tplName;
    }

    public void setTplPkId(long tplPkId) {
        this.tplPkId = tplPkId;
    }

    public void setTplName(String tplName) {
        this.tplName = tplName;
    }

    private String tplName;

    private String entityPwd;

    public String getEntityPwd() {
        return entityPwd;
    }

    public void setEntityPwd(String entityPwd) {
        this.entityPwd = entityPwd;
    }
}
