package com.taldevik.xtask.domain.model;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Holds only the columns it writes: the translator copies every property into the record.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TaskToStop {
    private Long id;
    private Long tenantId;
    private TaskStatus status;
    private LocalDateTime endedAt;
    private LocalDateTime updatedAt;
}
