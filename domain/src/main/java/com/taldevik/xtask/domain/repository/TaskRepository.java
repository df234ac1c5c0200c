/*
 * Stores tasks and subtasks through jOOQ: TaskTranslator turns domain objects into records before
 * writing and rebuilds them from records after reading. A whole task is inserted together with its
 * subtasks, while the transition objects (start, stop, status, progress, subtask
 * start/success/fail, batch stop) are written as updates. Loads can lock rows with SELECT ... FOR
 * UPDATE, and the lock lasts until the surrounding database transaction ends. Aggregate queries
 * over a task's subtasks give its progress, status counts and start/end times, and lockByCategory
 * gives per-tenant, per-category mutual exclusion through an upsert.
 */
package com.taldevik.xtask.domain.repository;

import com.taldevik.xtask.common.dao.model.entity.Tables;
import com.taldevik.xtask.common.dao.model.entity.tables.TTaskCategory;
import com.taldevik.xtask.common.dao.model.entity.tables.records.TSubTaskRecord;
import com.taldevik.xtask.common.dao.model.entity.tables.records.TTaskCategoryRecord;
import com.taldevik.xtask.common.dao.model.entity.tables.records.TTaskRecord;
import com.taldevik.xtask.domain.model.SubTask;
import com.taldevik.xtask.domain.model.SubTaskToBatchStop;
import com.taldevik.xtask.domain.model.SubTaskToFail;
import com.taldevik.xtask.domain.model.SubTaskToStart;
import com.taldevik.xtask.domain.model.SubTaskToSuccess;
import com.taldevik.xtask.domain.model.Task;
import com.taldevik.xtask.domain.model.TaskStatus;
import com.taldevik.xtask.domain.model.TaskToProgress;
import com.taldevik.xtask.domain.model.TaskToStart;
import com.taldevik.xtask.domain.model.TaskToStatus;
import com.taldevik.xtask.domain.model.TaskToStop;
import com.taldevik.xtask.domain.repository.model.StartedAtAndEndedAt;
import com.taldevik.xtask.domain.repository.model.SubTaskMatcher;
import com.taldevik.xtask.domain.translator.TaskTranslator;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.InsertOnDuplicateSetMoreStep;
import org.jooq.InsertSetMoreStep;
import org.jooq.InsertValuesStepN;
import org.jooq.impl.DSL;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
public class TaskRepository {
    private final TaskTranslator taskTranslator;
    private final DSLContext dslContext;


    public TaskRepository(TaskTranslator taskTranslator, DSLContext dslContext){
        this.taskTranslator = taskTranslator;
        this.dslContext = dslContext;
    }


    /**
     * Inserts the task row first, then all subtasks in one multi-row insert; a null subtask list
     * skips the second insert.
     */
    public void saveTask(Task task) {
        TTaskRecord taskRecord = this.taskTranslator.toTaskRecord(task);
        // try-with-resources closes the jOOQ query object once it has executed.
        try(InsertSetMoreStep<TTaskRecord> insertSetMoreStep = dslContext.insertInto(Tables.T_TASK).set(taskRecord)){
            insertSetMoreStep.execute();
        }

        List<SubTask> subTasks = task.getSubTasks();
        if(subTasks != null){
            List<TSubTaskRecord> tSubTaskRecords = this.taskTranslator.toSubTaskRecords(subTasks);

            try(InsertValuesStepN<TSubTaskRecord> insertValuesStepN = this.dslContext.insertInto(Tables.T_SUB_TASK)
                    .columns(Tables.T_SUB_TASK.fields())
            ){
                for(TSubTaskRecord tSubTaskRecord: tSubTaskRecords){
                    // Values are appended by position, so each record's intoList order must match
                    // the column list taken from T_SUB_TASK.fields().
                    insertValuesStepN.values(tSubTaskRecord.intoList());
                }

                insertValuesStepN.execute();
            }
        }
    }

    public void saveTask(TaskToStart taskToStart){
        TTaskRecord taskRecord = this.taskTranslator.toTaskRecord(taskToStart);
        // executeUpdate writes the record's changed fields to the row matching its primary key, so
        // which columns change depends on what the translator sets on the record.
        this.dslContext.executeUpdate(taskRecord);
    }

    public void saveTask(TaskToStop taskToStop){
        TTaskRecord taskRecord = this.taskTranslator.toTaskRecord(taskToStop);
        this.dslContext.executeUpdate(taskRecord);
    }

    /**
     * Status and progress are merged into one record, so both reach the row in a single UPDATE.
     */
    public void saveTask(TaskToStatus taskToStatus, TaskToProgress taskToProgress){
        TTaskRecord taskRecord = this.taskTranslator.toTaskRecord(taskToStatus, taskToProgress);
        this.dslContext.executeUpdate(taskRecord);
    }

    public void saveTask(TaskToProgress taskToProgress){
        TTaskRecord taskRecord = this.taskTranslator.toTaskRecord(taskToProgress);
        this.dslContext.executeUpdate(taskRecord);
    }

    public void saveSubTask(SubTaskToStart subTaskToStart){
        TSubTaskRecord subTaskRecord = this.taskTranslator.toSubTaskRecord(subTaskToStart);
        this.dslContext.executeUpdate(subTaskRecord);
    }

    public void saveSubTask(SubTaskToSuccess subTaskToSuccess){
        TSubTaskRecord subTaskRecord = this.taskTranslator.toSubTaskRecord(subTaskToSuccess);
        this.dslContext.executeUpdate(subTaskRecord);
    }

    public void saveSubTask(SubTaskToFail subTaskToFail){
        TSubTaskRecord subTaskRecord = this.taskTranslator.toSubTaskRecord(subTaskToFail);
        this.dslContext.executeUpdate(subTaskRecord);
    }

    public void saveSubTasks(SubTaskToBatchStop subTaskToBatchStop){
        TSubTaskRecord subTaskRecord = this.taskTranslator.toSubTaskRecord(subTaskToBatchStop);
        // reset clears id and tenant along with their changed flags, so they stay out of the SET
        // clause; the explicit condition below picks the rows instead.
        subTaskRecord.reset(Tables.T_SUB_TASK.ID);
        subTaskRecord.reset(Tables.T_SUB_TASK.TENANT_ID);

        // Every subtask whose id is in the list and whose tenant matches gets the same column
        // values; listed ids belonging to another tenant are left untouched.
        Condition condition = Tables.T_SUB_TASK.ID.in(subTaskToBatchStop.getIdList())
                .and(Tables.T_SUB_TASK.TENANT_ID.eq(subTaskToBatchStop.getTenantId()));
        this.dslContext.executeUpdate(subTaskRecord, condition);
    }


    @Nullable
    public Task loadTask(Long tenantId, Long taskId){
        // Defaults to loading subtasks as well, without row locks.
        return this.loadTask(tenantId, taskId, false);
    }

    @Nullable
    public Task loadTask(Long tenantId, Long taskId, boolean onlyMain){
        return this.loadTask(tenantId, taskId, onlyMain, false);
    }

    @Nullable
    public Task loadTask(Long tenantId, Long taskId, boolean onlyMain, boolean lock){
        // Filtering on tenant as well as id means a task id from another tenant yields no row
        // rather than another tenant's data.
        Condition condition = Tables.T_TASK.ID.eq(taskId).and(Tables.T_TASK.TENANT_ID.eq(tenantId));
        TTaskRecord tTaskRecord;
        if(lock){
            // fetchOne returns null when no row matches, and what the method returns then depends
            // on how the translator handles a null record.
            tTaskRecord = this.dslContext.selectFrom(Tables.T_TASK).where(condition).forUpdate().fetchOne();
        }
        else{
            tTaskRecord = this.dslContext.fetchOne(Tables.T_TASK, condition);
        }

        // onlyMain skips the subtask query; otherwise, with lock set, the task row is locked first
        // and then its subtasks.
        if(onlyMain){
            return this.taskTranslator.fromTaskRecord(tTaskRecord);
        }
        else{
            List<SubTask> subTasks = this.loadSubTasks(tenantId, taskId, lock);
            return this.taskTranslator.fromTaskRecord(tTaskRecord, subTasks);
        }
    }

    /**
     * 从数据库重新加载任务并更新到传入的任务上
     */
    @Nullable
    public void syncTask(Task task, boolean lock){
        // onlyMain is true exactly when the given task holds no subtask list, so such a task is
        // refreshed without querying subtasks; the lock flag is passed through unchanged.
        Task originTask = this.loadTask(task.getTenantId(), task.getId(), task.getSubTasks()==null, lock);
        this.taskTranslator.updateTask(task, originTask);
    }

    @Nullable
    public SubTask loadSubTask(Long tenantId, Long subTaskId){
        return this.loadSubTask(tenantId, subTaskId, false);
    }

    @Nullable
    public SubTask loadSubTask(Long tenantId, Long subTaskId, boolean lock){
        Condition condition = Tables.T_SUB_TASK.ID.eq(subTaskId).and(Tables.T_SUB_TASK.TENANT_ID.eq(tenantId));
        TSubTaskRecord tSubTaskRecord;
        if(lock){
            tSubTaskRecord = this.dslContext.selectFrom(Tables.T_SUB_TASK).where(condition).forUpdate().fetchOne();
        }
        else{
            tSubTaskRecord = this.dslContext.fetchOne(Tables.T_SUB_TASK, condition);
        }
        return this.taskTranslator.fromSubTaskRecord(tSubTaskRecord);
    }

    /**
     * 从数据库重新加载子任务并更新到传入的子任务上
     */
    @Nullable
    public void syncSubTask(SubTask subTask, boolean lock){
        SubTask originSubTask = this.loadSubTask(subTask.getTenantId(), subTask.getId(), lock);
        this.taskTranslator.updateSubTask(subTask, originSubTask);
    }


    public List<SubTask> loadSubTasks(Long tenantId, Long taskId, boolean lock){
        return loadSubTasks(tenantId, taskId, lock, null);
    }

    /**
     * The matcher narrows only by status; a null matcher or a null status returns every subtask of
     * the task.
     */
    public List<SubTask> loadSubTasks(Long tenantId, Long taskId, boolean lock, SubTaskMatcher subTaskMatcher){
        Condition condition = Tables.T_SUB_TASK.TASK_ID.eq(taskId).and(Tables.T_SUB_TASK.TENANT_ID.eq(tenantId));
        if(subTaskMatcher != null){
            if(subTaskMatcher.getStatus() != null){
                // STATUS holds enum names as strings, so the status is compared through name().
                condition = condition.and(Tables.T_SUB_TASK.STATUS.eq(subTaskMatcher.getStatus().name()));
            }
        }

        List<TSubTaskRecord> tSubTaskRecords;
        if(lock){
            // Both branches order by id, so results always come back in ascending id order.
            tSubTaskRecords = this.dslContext.selectFrom(Tables.T_SUB_TASK)
                    .where(condition)
                    .orderBy(Tables.T_SUB_TASK.ID)
                    .forUpdate()
                    .fetchInto(TSubTaskRecord.class);
        }
        else{
            tSubTaskRecords = this.dslContext.selectFrom(Tables.T_SUB_TASK)
                    .where(condition)
                    .orderBy(Tables.T_SUB_TASK.ID)
                    .fetchInto(TSubTaskRecord.class);
        }

        return this.taskTranslator.fromSubTaskRecords(tSubTaskRecords);
    }

    /**
     * 按任务种类互斥
     */
    public void lockByCategory(Long tenantId, String category){
        // The conflicting insert becomes an update of the existing tenant/category row, which
        // assumes a unique key over those columns; a second transaction doing the same waits on
        // that row until the first one ends.
        TTaskCategoryRecord tTaskCategoryRecord = this.taskTranslator.createCategoryRecordFrom(tenantId, category);

        try(InsertSetMoreStep<TTaskCategoryRecord> insertSetMoreStep =
                this.dslContext.insertInto(TTaskCategory.T_TASK_CATEGORY).set(tTaskCategoryRecord);
            InsertOnDuplicateSetMoreStep<TTaskCategoryRecord> insertOnDuplicateSetMoreStep =
                insertSetMoreStep
                        .onDuplicateKeyUpdate()
                        .set(TTaskCategory.T_TASK_CATEGORY.UPDATED_AT, Timestamp.valueOf(LocalDateTime.now()))

        ){
            insertOnDuplicateSetMoreStep.execute();
        }
    }

    public Integer countTaskCategory(Long tenantId, String category){
        // Counts the tenant's tasks in this category whose status name is Init or Running, that
        // is, tasks that have not reached an End status.
        Condition condition =
                Tables.T_TASK.CATEGORY.eq(category)
                .and(Tables.T_TASK.TENANT_ID.eq(tenantId))
                .and(Tables.T_TASK.STATUS.in(TaskStatus.notEndedStatusSets));

        return this.dslContext.fetchCount(Tables.T_TASK, condition);
    }

    @Nullable
    public Integer calcProgressOfSubTasks(Long tenantId, Long taskId){
        Condition condition = Tables.T_SUB_TASK.TASK_ID.eq(taskId).and(Tables.T_SUB_TASK.TENANT_ID.eq(tenantId));
        // Average progress as SUM / COUNT, fetched as Integer. Example: subtasks at 100, 50 and 0
        // give 150 / 3 = 50. With no subtasks the sum is NULL, so the result is null; rounding of
        // uneven quotients depends on the database's division and the Integer conversion.
        return this.dslContext.select(DSL.sum(Tables.T_SUB_TASK.PROGRESS).divide(DSL.count()))
                .from(Tables.T_SUB_TASK)
                .where(condition)
                .fetchOneInto(Integer.class);
    }

    public Map<TaskStatus, Integer> groupStatusOfSubTasks(Long tenantId, Long taskId){
        Condition condition = Tables.T_SUB_TASK.TASK_ID.eq(taskId).and(Tables.T_SUB_TASK.TENANT_ID.eq(tenantId));

        // One row per stored status with its count, e.g. {Successful=2, Failed=1}. Statuses that
        // no subtask has are absent rather than mapped to 0, and a stored name matching no
        // constant makes valueOf throw IllegalArgumentException.
        return this.dslContext.select(
                        Tables.T_SUB_TASK.STATUS,
                        DSL.count()
                )
                .from(Tables.T_SUB_TASK)
                .where(condition)
                .groupBy(Tables.T_SUB_TASK.STATUS)
                .fetchMap(Tables.T_SUB_TASK.STATUS, DSL.count())
                .entrySet().stream().collect(Collectors.toMap(entry -> TaskStatus.valueOf(entry.getKey()), Map.Entry::getValue));
    }


    public StartedAtAndEndedAt calcStartedAtAndEndedAtOfSubTasks(Long tenantId, Long taskId){
        Condition condition = Tables.T_SUB_TASK.TASK_ID.eq(taskId).and(Tables.T_SUB_TASK.TENANT_ID.eq(tenantId));
        // The aliases let fetchOneInto map the columns onto StartedAtAndEndedAt by name. MIN and
        // MAX ignore NULLs, so a subtask with no end time does not affect endedAt unless every
        // ENDED_AT is NULL, in which case that field is null.
        return this.dslContext.select(DSL.min(Tables.T_SUB_TASK.STARTED_AT).as("startedAt"),
                        DSL.max(Tables.T_SUB_TASK.ENDED_AT).as("endedAt"))
                .from(Tables.T_SUB_TASK)
                .where(condition)
                .fetchOneInto(StartedAtAndEndedAt.class);
    }

}
