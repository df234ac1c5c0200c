package com.taldevik.xtask.springboot.domain.service;

import com.taldevik.xtask.domain.exception.TaskNoRollbackException;
import com.taldevik.xtask.domain.model.SubTask;
import com.taldevik.xtask.domain.model.Task;
import com.taldevik.xtask.domain.model.TaskToCreate;

import java.util.List;

/**
 * The task and sub-task lifecycle. A concurrencyLimitation of 0 or less starts without a limit.
 */
public interface TaskService {
    Task createTask(TaskToCreate taskToCreate);

    void startSubTask(Long tenantId, Long subTaskId);

    void startSubTask(Long tenantId, Long subTaskId, int concurrencyLimitation);

    void startSubTask(SubTask subTask);

    void startSubTask(SubTask subTask, int concurrencyLimitation);

    /**
     * Stops the sub-tasks not yet started; TaskNoRollbackException says that running ones remain,
     * while the stopped ones stay committed.
     */
    void stopTask(Long tenantId, Long taskId) throws TaskNoRollbackException;

    void stopTask(Task task) throws TaskNoRollbackException;

    Task loadTask(Long tenantId, Long taskId);

    void successSubTask(Long tenantId, Long subTaskId);

    void successSubTask(SubTask subTask);

    void failSubTask(Long tenantId, Long subTaskId, String reason);

    void failSubTask(SubTask subTask, String reason);

    SubTask loadSubTask(Long tenantId, Long subTaskId);

    List<SubTask> loadSubTasks(Long tenantId, Long taskId);
}
