package com.taldevik.xtask.domain.repository.model;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Filled by jOOQ from the columns aliased startedAt and endedAt.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class StartedAtAndEndedAt {
    private LocalDateTime startedAt;
    private LocalDateTime endedAt;
}
