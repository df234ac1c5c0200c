/*
 * Drives TaskService against the database and checks what it stores: each test takes a fresh
 * tenant id from IdHelper, creates a task through request, moves sub-tasks through start, success,
 * fail and stop, and reloads to compare. The category limit of 1 in request is what makes a second
 * create in the same tenant fail, and dslContext reads the task table directly to show that a
 * refused create left no row.
 */
package com.taldevik.xtask.springboot.domain.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldevik.xtask.common.dao.model.entity.Tables;
import com.taldevik.xtask.common.helper.IdHelper;
import com.taldevik.xtask.domain.exception.TaskException;
import com.taldevik.xtask.domain.exception.TaskLimitExceededException;
import com.taldevik.xtask.domain.exception.TaskNoRollbackException;
import com.taldevik.xtask.domain.exception.TaskNotFoundException;
import com.taldevik.xtask.domain.exception.TaskStatusException;
import com.taldevik.xtask.domain.model.SubTask;
import com.taldevik.xtask.domain.model.SubTaskToCreate;
import com.taldevik.xtask.domain.model.Task;
import com.taldevik.xtask.domain.model.TaskStatus;
import com.taldevik.xtask.domain.model.TaskToCreate;

import java.util.List;
import java.util.stream.Stream;

import org.jooq.DSLContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Runs on the local MariaDB; each test works in tenants of its own.
 */
@SpringBootTest
class TaskServiceTest {
    @Autowired
    private TaskService taskService;
    @Autowired
    private IdHelper idHelper;
    @Autowired
    private DSLContext dslContext;

    /**
     * Builds n identical sub-task requests; an n of 0 gives an empty list, which createTask
     * refuses.
     */
    private static TaskToCreate request(Long tenantId, int subTasks) {
        return TaskToCreate.builder()
                .tenantId(tenantId)
                .category("export")
                .limitOfCategory(1)
                .subTasks(Stream.generate(() -> SubTaskToCreate.builder().tenantId(tenantId).build()).limit(subTasks).toList())
                .build();
    }

    private Long subTaskId(Task task, int index) {
        return task.getSubTasks().get(index).getId();
    }

    @Test
    void createStoresTaskAndSubTasksInit() {
        Long tenantId = idHelper.nextId();
        Task task = taskService.createTask(request(tenantId, 2));

        Task loaded = taskService.loadTask(tenantId, task.getId());
        assertEquals(TaskStatus.Init, loaded.getStatus());
        assertEquals(0, loaded.getProgress());
        // With no name in the request, the stored name is the task id written as a string.
        assertEquals(String.valueOf(task.getId()), loaded.getName());
        assertEquals(2, loaded.getSubTasks().size());
        for (SubTask subTask : loaded.getSubTasks()) {
            assertEquals(task.getId(), subTask.getTaskId());
            assertEquals(TaskStatus.Init, subTask.getStatus());
        }
    }

    @Test
    void createIsRefusedPastCategoryLimitOrWithoutSubTasks() {
        Long tenantId = idHelper.nextId();
        taskService.createTask(request(tenantId, 1));

        // The first task already fills the category limit of 1 in this tenant; the row count of 1
        // shows the refused create wrote nothing.
        assertThrows(TaskLimitExceededException.class, () -> taskService.createTask(request(tenantId, 1)));
        assertEquals(1, dslContext.fetchCount(Tables.T_TASK, Tables.T_TASK.TENANT_ID.eq(tenantId)));
        // A fresh tenant keeps the category limit out of the way, so the refusal here comes from
        // the empty sub-task list alone.
        assertThrows(TaskException.class, () -> taskService.createTask(request(idHelper.nextId(), 0)));
    }

    @Test
    void startRunsSubTaskAndTaskWithinConcurrencyLimit() {
        Long tenantId = idHelper.nextId();
        Task task = taskService.createTask(request(tenantId, 2));

        // A concurrency limit of 1 lets this first sub-task run; the task moves to Running with
        // the same startedAt as the sub-task and no endedAt yet.
        taskService.startSubTask(tenantId, subTaskId(task, 0), 1);
        SubTask started = taskService.loadSubTask(tenantId, subTaskId(task, 0));
        assertEquals(TaskStatus.Running, started.getStatus());
        assertNotNull(started.getStartedAt());
        Task loaded = taskService.loadTask(tenantId, task.getId());
        assertEquals(TaskStatus.Running, loaded.getStatus());
        assertEquals(started.getStartedAt(), loaded.getStartedAt());
        assertNull(loaded.getEndedAt());

        // With one sub-task already running, the limit of 1 is reached; the refused start leaves
        // the second sub-task at Init.
        assertThrows(TaskLimitExceededException.class, () -> taskService.startSubTask(tenantId, subTaskId(task, 1), 1));
        assertEquals(TaskStatus.Init, taskService.loadSubTask(tenantId, subTaskId(task, 1)).getStatus());
    }

    @Test
    void successAndFailEndTaskFailedAtHalfProgress() {
        Long tenantId = idHelper.nextId();
        Task task = taskService.createTask(request(tenantId, 2));
        Long first = subTaskId(task, 0);
        Long second = subTaskId(task, 1);

        taskService.startSubTask(tenantId, first);
        taskService.successSubTask(tenantId, first);
        SubTask succeeded = taskService.loadSubTask(tenantId, first);
        assertEquals(TaskStatus.Successful, succeeded.getStatus());
        assertEquals(100, succeeded.getProgress());
        // A second success on a finished sub-task is accepted and changes no stored field.
        taskService.successSubTask(tenantId, first);
        assertThat(taskService.loadSubTask(tenantId, first)).usingRecursiveComparison().isEqualTo(succeeded);

        // The second sub-task was never started, yet it can be failed straight from Init; the
        // 1200-character reason is stored cut to its first 1000 characters.
        taskService.failSubTask(tenantId, second, "失".repeat(1200));
        SubTask failed = taskService.loadSubTask(tenantId, second);
        assertEquals(TaskStatus.Failed, failed.getStatus());
        assertEquals("失".repeat(1000), failed.getMessage());

        Task loaded = taskService.loadTask(tenantId, task.getId());
        assertEquals(TaskStatus.Failed, loaded.getStatus());
        // Both sub-tasks have ended, one Successful and one Failed, so the task ends Failed with
        // endedAt set; one of two sub-tasks successful gives progress 50.
        assertEquals(50, loaded.getProgress());
        assertNotNull(loaded.getEndedAt());
        // A Successful sub-task cannot be started again.
        assertThrows(TaskStatusException.class, () -> taskService.startSubTask(tenantId, first));
    }

    @Test
    void stopStopsInitSubTasksAndTask() throws TaskNoRollbackException {
        Long tenantId = idHelper.nextId();
        Task task = taskService.createTask(request(tenantId, 2));

        // All sub-tasks are still Init, so every one is stopped, the task becomes Stopped and no
        // exception is raised.
        taskService.stopTask(tenantId, task.getId());

        Task loaded = taskService.loadTask(tenantId, task.getId());
        assertEquals(TaskStatus.Stopped, loaded.getStatus());
        assertNotNull(loaded.getEndedAt());
        assertThat(loaded.getSubTasks()).extracting(SubTask::getStatus).containsOnly(TaskStatus.Stopped);
    }

    @Test
    void stopLeavesRunningSubTasksAndKeepsTheStoppedOnes() {
        Long tenantId = idHelper.nextId();
        Task task = taskService.createTask(request(tenantId, 2));
        taskService.startSubTask(tenantId, subTaskId(task, 0));

        // The running first sub-task is left alone and the exception is raised, yet the Init
        // second one is Stopped and stays so, and the task stays Running.
        assertThrows(TaskNoRollbackException.class, () -> taskService.stopTask(tenantId, task.getId()));
        assertEquals(TaskStatus.Stopped, taskService.loadSubTask(tenantId, subTaskId(task, 1)).getStatus());
        Task loaded = taskService.loadTask(tenantId, task.getId());
        assertEquals(TaskStatus.Running, loaded.getStatus());

        // A second stop, with only the running sub-task left unfinished, fails with
        // TaskStatusException; the recursive comparison shows it changed nothing.
        assertThrows(TaskStatusException.class, () -> taskService.stopTask(tenantId, task.getId()));
        assertThat(taskService.loadTask(tenantId, task.getId())).usingRecursiveComparison().isEqualTo(loaded);
    }

    @Test
    void loadGivesBackWhatWasStoredAndUnknownIdsAreNotFound() {
        Long tenantId = idHelper.nextId();
        Task task = taskService.createTask(request(tenantId, 2));

        // What createTask returns matches each load field by field, sub-tasks included and in the
        // same order.
        assertThat(taskService.loadTask(tenantId, task.getId())).usingRecursiveComparison().isEqualTo(task);
        assertThat(taskService.loadSubTasks(tenantId, task.getId())).usingRecursiveComparison().isEqualTo(task.getSubTasks());
        assertThat(taskService.loadSubTask(tenantId, subTaskId(task, 1))).usingRecursiveComparison().isEqualTo(task.getSubTasks().get(1));

        // A fresh id that no task or sub-task carries; each lookup by it raises
        // TaskNotFoundException, with stopTask using it as a task id.
        Long unknown = idHelper.nextId();
        assertThrows(TaskNotFoundException.class, () -> taskService.startSubTask(tenantId, unknown));
        assertThrows(TaskNotFoundException.class, () -> taskService.successSubTask(tenantId, unknown));
        assertThrows(TaskNotFoundException.class, () -> taskService.failSubTask(tenantId, unknown, "原因"));
        assertThrows(TaskNotFoundException.class, () -> taskService.stopTask(tenantId, unknown));
    }
}
