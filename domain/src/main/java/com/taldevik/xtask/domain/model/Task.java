package com.taldevik.xtask.domain.model;

import com.taldevik.xtask.domain.repository.model.StartedAtAndEndedAt;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * No builder: TaskTranslator.createFrom reads task.getId() while it fills the new task, so
 * MapStruct must build it with the constructor and setters. id stays the first property, so it is
 * set before subTasks.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class Task {
    private Long id;
    private Long tenantId;
    private String name;
    private String category;
    private String type;
    private Long ownerId;
    private String ownerName;
    private Integer progress;
    private TaskStatus status;
    private String message;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime startedAt;
    private LocalDateTime endedAt;
    private List<SubTask> subTasks;

    /**
     * endedAt is kept only when the new status is an end status.
     */
    public TaskToStatus status(TaskStatus status, StartedAtAndEndedAt startedAtAndEndedAt) {
        return TaskToStatus.builder()
                .id(this.id)
                .tenantId(this.tenantId)
                .status(status)
                .startedAt(startedAtAndEndedAt.getStartedAt())
                .endedAt(TaskStatus.Category.End == status.toCategory() ? startedAtAndEndedAt.getEndedAt() : null)
                .updatedAt(now())
                .build();
    }

    public TaskToProgress progress(int progress) {
        return TaskToProgress.builder()
                .id(this.id)
                .tenantId(this.tenantId)
                .progress(progress)
                .updatedAt(now())
                .build();
    }

    static LocalDateTime now() {
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }
}
