/*
 * Carries a stop write meant for many sub-tasks at once: the stopped status and the end and update
 * times.
 */
package com.taldevik.xtask.domain.model;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * SubTaskToStop's columns, written to every sub-task in idList.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SubTaskToBatchStop {
    /**
     * The sub-tasks the write targets, beside the single id.
     */
    private List<Long> idList;
    private Long id;
    private Long tenantId;
    private TaskStatus status;
    private LocalDateTime endedAt;
    private LocalDateTime updatedAt;
}
