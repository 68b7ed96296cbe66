/*
 * Declares the export service contract: submitting a task built from parameters, restoring a
 * task's state by id, and running plan confirmation.
 */
package kd.hr.expt.mservice.api;

import java.util.Map;

import kd.hr.hies.common.dto.Result;

public interface IExportService {

    /**
     * 提交新任务，根据任务参数新建任务项
     */
    Result submitNewTask(Map<String, Object> taskParams);

    /**
     * 实现任务状态的恢复
     */
    Result recoveryTask(Long taskId);

    /**
     * 运行方案确认
     */
    Result runConfirmPlugin(Map<String, Object> params);


}
