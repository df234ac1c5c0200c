/*
 * Groups the filter and paging input of a task query with its result. In turns each filter that is
 * set into a jOOQ condition on the task table and joins them with AND; limit is carried along for
 * paging and takes no part in the condition. Out holds the page of tasks and total, from which the
 * translator derives the page count.
 */
package com.taldevik.xtask.domain.repository.model;

import com.taldevik.xtask.common.dao.model.entity.Tables;
import com.taldevik.xtask.domain.model.Task;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.jooq.Condition;
import org.jooq.impl.DSL;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The parameter and the result of TaskQueryRepository.queryTasks.
 */
public class QueryTasks {

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class In {
        private Long taskId;
        private Long tenantId;
        private String type;
        private String ownerName;
        private LocalDateTime createdFrom;
        private LocalDateTime createdTo;
        private Limit limit;

        /**
         * The AND of every filter that is set; createdFrom is inclusive, createdTo exclusive.
         */
        public Condition toCondition() {
            // noCondition is the neutral start for and(), so with no filter set the condition
            // matches every row.
            Condition condition = DSL.noCondition();
            if (taskId != null) {
                condition = condition.and(Tables.T_TASK.ID.eq(taskId));
            }
            if (tenantId != null) {
                condition = condition.and(Tables.T_TASK.TENANT_ID.eq(tenantId));
            }
            // Filters compare by equality only; an empty but non-null string still filters for an
            // empty value.
            if (type != null) {
                condition = condition.and(Tables.T_TASK.TYPE.eq(type));
            }
            if (ownerName != null) {
                condition = condition.and(Tables.T_TASK.OWNER_NAME.eq(ownerName));
            }
            if (createdFrom != null) {
                // With dates from toLocalDateTime8, from 20260101 and to 20260103 select rows
                // created on 1 and 2 January; a row created at 2026-01-03 00:00 is left out.
                condition = condition.and(Tables.T_TASK.CREATED_AT.ge(Timestamp.valueOf(createdFrom)));
            }
            if (createdTo != null) {
                condition = condition.and(Tables.T_TASK.CREATED_AT.lt(Timestamp.valueOf(createdTo)));
            }
            return condition;
        }
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Out {
        private List<Task> tasks;
        /**
         * Pagination.Out.from divides this by the page size to get the page count.
         */
        private int total;
    }
}
