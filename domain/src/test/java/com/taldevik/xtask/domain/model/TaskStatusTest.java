/*
 * Pins down TaskStatus.next: Init accepts every action, Running accepts only Success and Fail, and
 * Stopped, Successful and Failed refuse every action with TaskStatusException.
 */
package com.taldevik.xtask.domain.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldevik.xtask.domain.exception.TaskStatusException;
import com.taldevik.xtask.domain.model.TaskStatus.Action;

import java.util.List;

import org.junit.jupiter.api.Test;

class TaskStatusTest {

    @Test
    void initAcceptsEveryAction() {
        assertEquals(TaskStatus.Running, TaskStatus.Init.next(Action.Start));
        // Stop from Init ends in Stopped, so a task that never started can still be stopped.
        assertEquals(TaskStatus.Stopped, TaskStatus.Init.next(Action.Stop));
        assertEquals(TaskStatus.Successful, TaskStatus.Init.next(Action.Success));
        assertEquals(TaskStatus.Failed, TaskStatus.Init.next(Action.Fail));
    }

    @Test
    void runningCanOnlyEnd() {
        assertEquals(TaskStatus.Successful, TaskStatus.Running.next(Action.Success));
        assertEquals(TaskStatus.Failed, TaskStatus.Running.next(Action.Fail));
        assertThrows(TaskStatusException.class, () -> TaskStatus.Running.next(Action.Start));
        assertThrows(TaskStatusException.class, () -> TaskStatus.Running.next(Action.Stop));
    }

    @Test
    void endStatusesRefuseEveryAction() {
        // Action.values() makes the loop cover any action added later, so a new action must also
        // be refused from each end status.
        for (TaskStatus status : List.of(TaskStatus.Stopped, TaskStatus.Successful, TaskStatus.Failed)) {
            for (Action action : Action.values()) {
                assertThrows(TaskStatusException.class, () -> status.next(action));
            }
        }
    }
}
