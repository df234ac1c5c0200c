/*
 * Describes which sub-tasks a repository lookup selects, with status as its only criterion.
 */
package com.taldevik.xtask.domain.repository.model;

import com.taldevik.xtask.domain.model.TaskStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A null status matches every sub-task.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SubTaskMatcher {
    /**
     * A single value, so one matcher cannot ask for several statuses.
     */
    private TaskStatus status;
}
