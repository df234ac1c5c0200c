/*
 * Runs task creation and the subtask lifecycle (start, success, fail, stop) inside 30-second
 * transactions, with all persistence going through TaskRepository. Each subtask change follows the
 * same path: re-sync the subtask through the repository, build a change object from the subtask
 * model, save it, then recompute the parent task's status and progress from aggregates over all of
 * its subtasks. Stopping a task only moves Init subtasks to Stopped and leaves Running ones to
 * finish. Any exception rolls the transaction back except TaskNoRollbackException, which stopTask
 * throws after its writes so they are kept.
 */
package com.taldevik.xtask.springboot.domain.service.impl;

import com.taldevik.xtask.common.helper.IdHelper;
import com.taldevik.xtask.domain.exception.TaskLimitExceededException;
import com.taldevik.xtask.domain.exception.TaskNoRollbackException;
import com.taldevik.xtask.domain.exception.TaskNotFoundException;
import com.taldevik.xtask.domain.exception.TaskStatusException;
import com.taldevik.xtask.domain.model.SubTask;
import com.taldevik.xtask.domain.model.SubTaskToBatchStop;
import com.taldevik.xtask.domain.model.SubTaskToFail;
import com.taldevik.xtask.domain.model.SubTaskToStart;
import com.taldevik.xtask.domain.model.SubTaskToStop;
import com.taldevik.xtask.domain.model.SubTaskToSuccess;
import com.taldevik.xtask.domain.model.Task;
import com.taldevik.xtask.domain.model.TaskStatus;
import com.taldevik.xtask.domain.model.TaskToCreate;
import com.taldevik.xtask.domain.model.TaskToProgress;
import com.taldevik.xtask.domain.model.TaskToStatus;
import com.taldevik.xtask.domain.repository.TaskRepository;
import com.taldevik.xtask.domain.repository.model.StartedAtAndEndedAt;
import com.taldevik.xtask.domain.repository.model.SubTaskMatcher;
import com.taldevik.xtask.springboot.domain.service.TaskService;
import com.taldevik.xtask.domain.translator.TaskTranslator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskServiceImpl implements TaskService {
    private static final Logger log = LoggerFactory.getLogger(TaskServiceImpl.class);

    private final IdHelper idHelper;
    private final TaskTranslator taskTranslator;
    private final TaskRepository taskRepository;

    public TaskServiceImpl(TaskRepository taskRepository, TaskTranslator taskTranslator, IdHelper idHelper) {
        this.taskRepository = taskRepository;
        this.taskTranslator = taskTranslator;
        this.idHelper = idHelper;
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public Task createTask(TaskToCreate taskToCreate) {
        // Validation runs before the category lock is taken, so a request that fails verify()
        // never takes the lock.
        taskToCreate.verify();
        Long tenantId = taskToCreate.getTenantId();

        //为task.save上锁
        taskRepository.lockByCategory(tenantId, taskToCreate.getCategory());

        //校验同类任务的数量上限
        Integer sizeOfCategory = taskRepository.countTaskCategory(tenantId, taskToCreate.getCategory());
        // A count equal to the limit is already rejected: with a limit of 5 and 5 existing tasks
        // of this category, creation fails.
        if (sizeOfCategory >= taskToCreate.getLimitOfCategory()) {
            throw TaskLimitExceededException.create(String.format("任务创建失败：已达可创建任务数量上限[%s]", taskToCreate.getLimitOfCategory()));
        }

        Task task = taskTranslator.createFrom(taskToCreate, idHelper);
        // A missing or empty name falls back to the decimal form of the generated id, so a task
        // with id 123 is saved with the name "123".
        if (task.getName() == null || task.getName().isEmpty()) {
            task.setName(String.valueOf(task.getId()));
        }
        taskRepository.saveTask(task);
        return task;
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public void startSubTask(Long tenantId, Long subTaskId) {
        // A limit of 0 turns off the running-count check in the full overload.
        startSubTask(tenantId, subTaskId, 0);
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public void startSubTask(Long tenantId, Long subTaskId, int concurrencyLimitation) {
        SubTask subTask = taskRepository.loadSubTask(tenantId, subTaskId);
        if (subTask == null) {
            throw TaskNotFoundException.create(String.format("未查询到子任务[租户ID=%d, 子任务ID=%d]", tenantId, subTaskId));
        }
        // The subtask is re-synced with the repository again in the overload below.
        startSubTask(subTask, concurrencyLimitation);
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public void startSubTask(SubTask subTask) {
        // Passing 0 skips the concurrency check, as in the id-based overload.
        startSubTask(subTask, 0);
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public void startSubTask(SubTask subTask, int concurrencyLimitation) {
        //为subTask.save上锁
        taskRepository.syncSubTask(subTask, true);

        Task task = null;
        // Only a positive limit loads the task and counts running subtasks; zero or a negative
        // value goes straight to the state change.
        if (concurrencyLimitation > 0) {
            task = taskRepository.loadTask(subTask.getTenantId(), subTask.getTaskId(), true, true);
            if (task == null) {
                throw TaskNotFoundException.create(String.format("未查询到所属主任务[租户ID=%d, 主任务ID=%d]", subTask.getTenantId(), subTask.getTaskId()));
            }

            // A missing Running entry in the grouped counts counts as 0. With a limit of 3 and 3
            // subtasks already running, the start is rejected and the transaction rolls back.
            Integer runningCount = Optional.ofNullable(taskRepository.groupStatusOfSubTasks(task.getTenantId(), task.getId()).get(TaskStatus.Running)).orElse(0);
            if (runningCount >= concurrencyLimitation) {
                throw TaskLimitExceededException.create("运行中的子任务已超过设定的上限");
            }
        }

        // Whether a start is allowed from the subtask's current status is decided inside the
        // SubTask model, not here.
        SubTaskToStart subTaskToStart = subTask.start();

        //更新db
        taskRepository.saveSubTask(subTaskToStart);
        // The task is only loaded here when the concurrency check ran, so the id-based sync is
        // used otherwise.
        if (task == null) {
            syncTaskStatusAndProgress(subTask.getTenantId(), subTask.getTaskId());//准备task
        }else {
            syncTaskStatusAndProgress(task);//使用task，避免task的二次加载
        }
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public void stopTask(Long tenantId, Long taskId) throws TaskNoRollbackException {
        //为task.save上锁
        Task task = taskRepository.loadTask(tenantId, taskId, true);
        if (task == null) {
            throw TaskNotFoundException.create(String.format("未查询到主任务[租户ID=%d, 主任务ID=%d]", tenantId, taskId));
        }
        // Stopping an already stopped task does nothing and throws nothing.
        if (TaskStatus.Stopped == task.getStatus()) {
            return;
        }
        stopTask(task);
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public void stopTask(Task task) throws TaskNoRollbackException {
        //仅将init状态的子任务转为stop，running状态的子任务执行完毕后主任务会自动结束

        //获取所有init状态的子任务
        SubTaskMatcher initMatcher = SubTaskMatcher.builder().status(TaskStatus.Init).build();
        // Init and Running subtasks are loaded in two separate queries, and only the Init list is
        // changed below.
        List<SubTask> initSubTasks = taskRepository.loadSubTasks(task.getTenantId(), task.getId(), true, initMatcher);

        //获取所有running状态的子任务
        SubTaskMatcher runningMatcher = SubTaskMatcher.builder().status(TaskStatus.Running).build();
        List<SubTask> runningSubTasks = taskRepository.loadSubTasks(task.getTenantId(), task.getId(), true, runningMatcher);

        // With no Init subtasks nothing is written. An empty Running list is treated as already
        // finished, while running subtasks give a TaskStatusException that rolls back the
        // transaction.
        if (initSubTasks.isEmpty()) {
            if (runningSubTasks.isEmpty()) {
                return;
            }
            String reason = "当前无法立刻终止任务。因为此任务中有[%d]个子任务仍在运行中无法被停止。不用担心，一旦所有子任务都运行完成后，主任务将会自动结束。";
            throw TaskStatusException.create(String.format(reason, runningSubTasks.size()));
        }

        //批量停止init状态的子任务
        List<SubTaskToStop> subTaskToStopList = initSubTasks.stream().map(i-> i.stop()).collect(Collectors.toList());
        // The first stop change serves as the template for a single batch update that covers the
        // ids of every Init subtask; the check above guarantees the list is non-empty.
        SubTaskToBatchStop batchStop = taskTranslator.toBatchStop(subTaskToStopList.get(0), initSubTasks.stream().map(i->i.getId()).collect(Collectors.toList()));
        taskRepository.saveSubTasks(batchStop);
        // Syncing before the possible throw below keeps the recomputed task status in the same
        // committed work as the batch stop.
        syncTaskStatusAndProgress(task.getTenantId(), task.getId());

        if (!runningSubTasks.isEmpty()) {
            String reason = "当前无法立刻终止任务。因为此任务中有[%d]个子任务仍在运行中无法被停止，尽管其他的[%d]个未运行的子任务已被成功停止。不用担心，一旦所有子任务都运行完成后，主任务将会自动结束。";
            // TaskNoRollbackException is listed in noRollbackFor, so the stopped Init subtasks and
            // the synced task stay committed while the caller still learns that some subtasks are
            // running.
            throw TaskNoRollbackException.create(String.format(reason, runningSubTasks.size(), initSubTasks.size()));
        }
    }

    @Override
    public Task loadTask(Long tenantId, Long taskId) {
        // Read only: this method has no transaction annotation and takes no lock.
        return taskRepository.loadTask(tenantId, taskId);
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public void successSubTask(Long tenantId, Long subTaskId) {
        SubTask subTask = taskRepository.loadSubTask(tenantId, subTaskId);
        if (subTask == null) {
            throw TaskNotFoundException.create(String.format("未查询到子任务[租户ID=%d, 子任务ID=%d]", tenantId, subTaskId));
        }
        successSubTask(subTask);
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public void successSubTask(SubTask subTask) {
        // The Successful check below reads the status as it stands after this sync, so a repeated
        // success call on an already successful subtask returns without writing.
        taskRepository.syncSubTask(subTask, true);

        if (TaskStatus.Successful == subTask.getStatus()) {
            return;
        }

        SubTaskToSuccess subTaskToSuccess = subTask.success();
        taskRepository.saveSubTask(subTaskToSuccess);
        syncTaskStatusAndProgress(subTask.getTenantId(), subTask.getTaskId());//准备task
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public void failSubTask(Long tenantId, Long subTaskId, String reason) {
        // Unlike the success path, the fail path passes an extra true flag when loading the
        // subtask.
        SubTask subTask = taskRepository.loadSubTask(tenantId, subTaskId, true);
        if (subTask == null) {
            throw TaskNotFoundException.create(String.format("未查询到子任务[租户ID=%d, 子任务ID=%d]", tenantId, subTaskId));
        }
        failSubTask(subTask, reason);
    }

    @Override
    @Transactional(
        timeout = 30,
        rollbackFor = Exception.class,
        noRollbackFor = TaskNoRollbackException.class
    )
    public void failSubTask(SubTask subTask, String reason) {
        taskRepository.syncSubTask(subTask, true);

        // Failing an already failed subtask is a no-op, so a second call does not replace the
        // first reason.
        if (TaskStatus.Failed == subTask.getStatus()) {
            return;
        }
        SubTaskToFail subTaskToFail = subTask.fail(reason);
        taskRepository.saveSubTask(subTaskToFail);
        syncTaskStatusAndProgress(subTask.getTenantId(), subTask.getTaskId());
    }

    @Override
    public SubTask loadSubTask(Long tenantId, Long subTaskId) {
        return taskRepository.loadSubTask(tenantId, subTaskId);
    }

    @Override
    public List<SubTask> loadSubTasks(Long tenantId, Long taskId) {
        // All subtasks of the task are returned, with false passed where the stop path passes
        // true.
        return taskRepository.loadSubTasks(tenantId, taskId, false);
    }


    /**
     * Status is derived from the set of subtask statuses present and progress from the
     * repository's aggregate. The status and progress are saved together only when the status
     * changes; otherwise just the progress is written.
     */
    private void syncTaskStatusAndProgress(Task task) {
        Map<TaskStatus, Integer> groupStatusOfSubTask = taskRepository.groupStatusOfSubTasks(task.getTenantId(), task.getId());
        TaskStatus targetTaskStatus = calcTaskTargetStatus(groupStatusOfSubTask);
        Integer targetProgress = taskRepository.calcProgressOfSubTasks(task.getTenantId(), task.getId());

        if (targetTaskStatus != task.getStatus()) {
            //变更状态
            StartedAtAndEndedAt startedAtAndEndedAt = taskRepository.calcStartedAtAndEndedAtOfSubTasks(task.getTenantId(), task.getId());
            TaskToStatus taskToStatus = task.status(targetTaskStatus, startedAtAndEndedAt);
            // A null aggregate progress, for example when no progress can be computed, is stored
            // as 0.
            TaskToProgress taskToProgress = task.progress(targetProgress == null ? 0 : targetProgress);
            taskRepository.saveTask(taskToStatus, taskToProgress);

        } else {
            //仅变更进度
            TaskToProgress taskToProgress = task.progress(targetProgress == null ? 0 : targetProgress);
            taskRepository.saveTask(taskToProgress);
        }
    }

    private void syncTaskStatusAndProgress(Long tenantId, Long taskId) {
        // Reloads the task through the same four-argument load that the concurrency check uses. A
        // missing parent task raises TaskNotFoundException, which rolls back the subtask change
        // already saved.
        Task task = taskRepository.loadTask(tenantId, taskId, true, true);
        if (task == null) {
            throw TaskNotFoundException.create(String.format("未查询到所属主任务[租户ID=%d, 主任务ID=%d]", tenantId, taskId));
        }
        syncTaskStatusAndProgress(task);
    }

    /**
     * Only which statuses appear matters, not their counts: {Init:2, Successful:3} gives Running,
     * and {Stopped:1, Failed:4} gives Stopped.
     */
    private TaskStatus calcTaskTargetStatus(Map<TaskStatus, Integer> groupStatusOfSubTask) {
        Set<TaskStatus> statusOfSubTasks = groupStatusOfSubTask.keySet();

        //优先级[ 运行中 > 创建 > 已终止 > 失败 > 成功 ]（只要其中含有这种子任务状态，就按照这个逻辑判别）
        if (statusOfSubTasks.contains(TaskStatus.Running)) {
            return TaskStatus.Running;
        }

        if (statusOfSubTasks.contains(TaskStatus.Init)) {
            // Init alone means nothing has begun. Init mixed with any other status means the task
            // has started, so it reports Running even when no subtask is running right now.
            if (statusOfSubTasks.size() == 1) {
                return TaskStatus.Init;
            }else {
                return TaskStatus.Running;
            }
        }

        if (statusOfSubTasks.contains(TaskStatus.Stopped)) {
            return TaskStatus.Stopped;
        }
        if (statusOfSubTasks.contains(TaskStatus.Failed)) {
            return TaskStatus.Failed;
        }
        if (statusOfSubTasks.contains(TaskStatus.Successful)) {
            return TaskStatus.Successful;
        }

        // This is reached when the map is empty, as for a task with no subtasks. It is also
        // reached when the only statuses present are ones not tested above.
        throw TaskStatusException.create(String.format("无法处理的任务状态[%s]", statusOfSubTasks));
    }
}
