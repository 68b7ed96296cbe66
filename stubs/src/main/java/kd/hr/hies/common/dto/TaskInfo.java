// Stand-in for the HR module kd.hr.hies: task record DTO; fields left null are not written by TaskInfoHelper.doUpdate.
package kd.hr.hies.common.dto;

import java.util.Date;

import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;

public class TaskInfo {
    private Long id;
    private Integer totalamount;
    private Integer sucamount;
    private Integer failamount;
    private Integer totalcost;
    private Integer progress;
    private Date etime;
    private Date inttime;
    private TaskState status;
    private TaskResult result;
    private String downloadfileurl;
    private String schedulestatus;
    private String extparam;
    private String performancelog;
    private String systemerrlog;
    private String pluginrunlog;

    public void setId(Long id) {
        this.id = id;
    }

    public void setTotalamount(int totalamount) {
        this.totalamount = totalamount;
    }

    public void setSucamount(int sucamount) {
        this.sucamount = sucamount;
    }

    public Integer getFailamount() {
        return failamount;
    }

    public void setFailamount(int failamount) {
        this.failamount = failamount;
    }

    public void setTotalcost(int totalcost) {
        this.totalcost = totalcost;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setEtime(Date etime) {
        this.etime = etime;
    }

    public void setInttime(Date inttime) {
        this.inttime = inttime;
    }

    public void setStatus(TaskState status) {
        this.status = status;
    }

    public void setResult(TaskResult result) {
        this.result = result;
    }

    public void setDownloadfileurl(String downloadfileurl) {
        this.downloadfileurl = downloadfileurl;
    }

    public void setSchedulestatus(String schedulestatus) {
        this.schedulestatus = schedulestatus;
    }

    public void setExtparam(String extparam) {
        this.extparam = extparam;
    }

    public void setPerformancelog(String performancelog) {
        this.performancelog = performancelog;
    }

    public String getSystemerrlog() {
        return systemerrlog;
    }

    public void setSystemerrlog(String systemerrlog) {
        this.systemerrlog = systemerrlog;
    }

    public void setPluginrunlog(String pluginrunlog) {
        this.pluginrunlog = pluginrunlog;
    }
}
