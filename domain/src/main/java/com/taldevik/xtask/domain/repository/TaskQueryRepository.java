/*
 * Paged task search: the input supplies a condition and a limit, which drive one query for a page
 * of task rows, newest id first, and a second count query for the total.
 */
package com.taldevik.xtask.domain.repository;

import com.taldevik.xtask.common.dao.model.entity.tables.TTask;
import com.taldevik.xtask.common.dao.model.entity.tables.records.TTaskRecord;
import com.taldevik.xtask.domain.model.Task;
import com.taldevik.xtask.domain.repository.model.Limit;
import com.taldevik.xtask.domain.repository.model.QueryTasks;
import com.taldevik.xtask.domain.translator.TaskTranslator;

import java.util.List;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

@Component
public class TaskQueryRepository {
    private final TaskTranslator taskTranslator;
    private final DSLContext dslContext;

    public TaskQueryRepository(DSLContext dslContext, TaskTranslator taskTranslator){
        this.taskTranslator = taskTranslator;
        this.dslContext = dslContext;
    }

    public QueryTasks.Out queryTasks(QueryTasks.In param){
        Limit limit = param.getLimit();

        // One condition serves both the page and the count, so total reflects every matching row
        // rather than the page size.
        Condition condition = param.toCondition();
        List<TTaskRecord> tTaskRecords = this.dslContext.selectFrom(TTask.T_TASK)
                .where(condition)
                .orderBy(TTask.T_TASK.ID.desc())
                .limit(limit.getOffset(), limit.getCount())
                .fetchInto(TTaskRecord.class);

        List<Task> tasks = taskTranslator.fromTaskRecords(tTaskRecords);

        // The count is a separate statement, so rows written between the two queries can make
        // total disagree with the page.
        int total = this.dslContext.fetchCount(TTask.T_TASK, condition);

        return QueryTasks.Out.builder()
                .tasks(tasks)
                .total(total)
                .build();
    }


}
