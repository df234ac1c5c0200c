/*
 * Holds one sub-task row and turns each lifecycle action into a write object carrying the id,
 * tenant, new status and the times that action sets. Each method asks the current status for its
 * successor through TaskStatus.next and stamps one seconds-truncated time from Task.now. This
 * object itself is never modified by these methods.
 */
package com.taldevik.xtask.domain.model;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Each action takes its new status from TaskStatus.next, so a move it refuses throws
 * TaskStatusException, and returns only the columns that the action writes.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class SubTask {
    private Long id;
    private Long tenantId;
    private Long taskId;
    private Integer progress;
    /**
     * Must be non-null before any action method is called, since each one calls next on it.
     */
    private TaskStatus status;
    private String message;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime startedAt;
    private LocalDateTime endedAt;

    public SubTaskToStart start() {
        // One reading of the clock, so startedAt and updatedAt get the same value.
        LocalDateTime now = Task.now();
        return SubTaskToStart.builder()
                .id(this.id)
                .tenantId(this.tenantId)
                .status(this.status.next(TaskStatus.Action.Start))
                .startedAt(now)
                .updatedAt(now)
                .build();
    }

    public SubTaskToStop stop() {
        LocalDateTime now = Task.now();
        return SubTaskToStop.builder()
                .id(this.id)
                .tenantId(this.tenantId)
                .status(this.status.next(TaskStatus.Action.Stop))
                .endedAt(now)
                .updatedAt(now)
                .build();
    }

    /**
     * Success also sets progress to 100; the other actions leave progress out of their write.
     */
    public SubTaskToSuccess success() {
        LocalDateTime now = Task.now();
        return SubTaskToSuccess.builder()
                .id(this.id)
                .tenantId(this.tenantId)
                .status(this.status.next(TaskStatus.Action.Success))
                .progress(100)
                .endedAt(now)
                .updatedAt(now)
                .build();
    }

    /**
     * reason is stored as the message without checks; a null reason gives a null message.
     */
    public SubTaskToFail fail(String reason) {
        LocalDateTime now = Task.now();
        return SubTaskToFail.builder()
                .id(this.id)
                .tenantId(this.tenantId)
                .status(this.status.next(TaskStatus.Action.Fail))
                .message(reason)
                .endedAt(now)
                .updatedAt(now)
                .build();
    }
}
