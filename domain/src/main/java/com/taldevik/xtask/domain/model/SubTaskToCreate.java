package com.taldevik.xtask.domain.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The new sub-task's own values; the translator adds id, taskId, progress, status and times.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SubTaskToCreate {
    private Long tenantId;
}
