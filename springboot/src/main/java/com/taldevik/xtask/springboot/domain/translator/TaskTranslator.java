/*
 * MapStruct mapper that turns task and sub task commands into domain objects, domain objects into
 * database records and back, and builds category records. Creation mappings give each new object a
 * fresh id from the given IdHelper, timestamps cut to whole seconds, progress 0 and status Init.
 * The default methods at the end supply those timestamps and the null handling and trimming that
 * the generated methods call.
 */
package com.taldevik.xtask.springboot.domain.translator;

import com.taldevik.xtask.springboot.common.dao.model.entity.tables.records.TSubTaskRecord;
import com.taldevik.xtask.springboot.common.dao.model.entity.tables.records.TTaskCategoryRecord;
import com.taldevik.xtask.springboot.common.dao.model.entity.tables.records.TTaskRecord;
import com.taldevik.xtask.springboot.common.helper.IdHelper;
import com.taldevik.xtask.springboot.domain.model.SubTask;
import com.taldevik.xtask.springboot.domain.model.SubTaskToBatchStop;
import com.taldevik.xtask.springboot.domain.model.SubTaskToCreate;
import com.taldevik.xtask.springboot.domain.model.SubTaskToFail;
import com.taldevik.xtask.springboot.domain.model.SubTaskToStart;
import com.taldevik.xtask.springboot.domain.model.SubTaskToStop;
import com.taldevik.xtask.springboot.domain.model.SubTaskToSuccess;
import com.taldevik.xtask.springboot.domain.model.Task;
import com.taldevik.xtask.springboot.domain.model.TaskToCreate;
import com.taldevik.xtask.springboot.domain.model.TaskToProgress;
import com.taldevik.xtask.springboot.domain.model.TaskToStart;
import com.taldevik.xtask.springboot.domain.model.TaskToStatus;
import com.taldevik.xtask.springboot.domain.model.TaskToStop;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

/**
 * The spring component model makes the generated implementation a Spring bean, so callers inject
 * it instead of constructing it.
 */
@Mapper(componentModel = "spring")
public interface TaskTranslator {

    /**
     * The subTasks expression reads task.getId() from the object being built, so each sub task
     * carries the id just drawn for its parent, while drawing its own id from the same helper.
     */
    @Mappings({
            @Mapping(target = "createdAt", expression = "java( localDateTimeNow() )"),
            @Mapping(target = "updatedAt", expression = "java( localDateTimeNow() )"),
            @Mapping(target = "id", expression = "java( idHelper.nextId() )"),
            @Mapping(target = "progress", constant = "0"),
            @Mapping(target = "status", constant = "Init"),
            @Mapping(target = "subTasks", expression = "java( createSubTasksFrom(source.getSubTasks(), task.getId(), idHelper) )")
    })
    Task createFrom(TaskToCreate source, IdHelper idHelper);

    /**
     * Each call draws a new id, so the same command mapped twice gives two sub tasks with
     * different ids; taskId comes from the parameter, not from the command.
     */
    @Mappings({
            @Mapping(target = "createdAt", expression = "java( localDateTimeNow() )"),
            @Mapping(target = "updatedAt", expression = "java( localDateTimeNow() )"),
            @Mapping(target = "id", expression = "java( idHelper.nextId() )"),
            @Mapping(target = "taskId", source = "taskId" ),
            @Mapping(target = "progress", constant = "0"),
            @Mapping(target = "status", constant = "Init")
    })
    SubTask createSubTaskFrom(SubTaskToCreate source, Long taskId, IdHelper idHelper);


    /**
     * A null list gives null and an empty list gives an empty list; otherwise sub tasks are built
     * in list order, one id each.
     */
    default List<SubTask> createSubTasksFrom(List<SubTaskToCreate> tasks, Long taskId, IdHelper idHelper) {
        if ( tasks == null ) {
            return null;
        } else {
            return tasks.stream()
                    .map(subTaskToCreate -> createSubTaskFrom(subTaskToCreate, taskId, idHelper))
                    .collect(Collectors.toList());
        }
    }

    /**
     * The stop command's fields are copied by name, and the passed ids fill idList.
     */
    @Mapping(target = "idList", source = "subTaskIdList")
    SubTaskToBatchStop toBatchStop(SubTaskToStop source, List<Long> subTaskIdList);

    /**
     * Writes the source's properties onto the existing task in place rather than returning a new
     * object.
     */
    void updateTask(@MappingTarget Task task, Task source);

    List<Task> fromTaskRecords(List<TTaskRecord> taskRecords);

    Task fromTaskRecord(TTaskRecord taskRecord);

    /**
     * Joins a task row with sub tasks loaded separately, since the record itself holds no sub task
     * list.
     */
    @Mapping(target = "subTasks", source = "subTasks")
    Task fromTaskRecord(TTaskRecord taskRecord, List<SubTask> subTasks);

    List<TSubTaskRecord> toSubTaskRecords(List<SubTask> subTasks);

    SubTask fromSubTaskRecord(TSubTaskRecord subTaskRecord);

    void updateSubTask(@MappingTarget SubTask subTask, SubTask source);

    List<SubTask> fromSubTaskRecords(List<TSubTaskRecord> subTaskRecords);

    TTaskRecord toTaskRecord(Task task);

    TTaskRecord toTaskRecord(TaskToStart taskToStart);

    TTaskRecord toTaskRecord(TaskToStop taskToStop);

    /**
     * Both sources share these property names, so each is pinned to one source: updatedAt comes
     * from the progress command, the rest from the status command. Properties found in only one
     * source map by name.
     */
    @Mappings({
            @Mapping(target = "id", source = "taskToStatus.id"),
            @Mapping(target = "tenantId", source = "taskToStatus.tenantId"),
            @Mapping(target = "updatedAt", source = "taskToProgress.updatedAt"),
            @Mapping(target = "startedAt", source = "taskToStatus.startedAt"),
            @Mapping(target = "endedAt", source = "taskToStatus.endedAt"),
    })
    TTaskRecord toTaskRecord(TaskToStatus taskToStatus, TaskToProgress taskToProgress);

    TTaskRecord toTaskRecord(TaskToProgress taskToProgress);


    TSubTaskRecord toSubTaskRecord(SubTask subTask);

    TSubTaskRecord toSubTaskRecord(SubTaskToStart subTaskToStart);

    TSubTaskRecord toSubTaskRecord(SubTaskToSuccess subTaskToSuccess);

    /**
     * Messages are cut to 1000 characters, so a 1500 character failure message is stored as its
     * first 1000.
     */
    @Mapping(target = "message", expression = "java( truncateStringLength(subTaskToFail.getMessage(), 1000) )")
    TSubTaskRecord toSubTaskRecord(SubTaskToFail subTaskToFail);

    TSubTaskRecord toSubTaskRecord(SubTaskToBatchStop subTaskToBatchStop);

    /**
     * Both timestamps come from separate calls to timestampNow, each cut to the second.
     */
    @Mappings({
            @Mapping(target = "tenantId", source = "tenantId" ),
            @Mapping(target = "category", source = "category" ),
            @Mapping(target = "createdAt", expression = "java( timestampNow() )"),
            @Mapping(target = "updatedAt", expression = "java( timestampNow() )")
    })
    TTaskCategoryRecord createCategoryRecordFrom(Long tenantId, String category);

    //region ---- utils

    default LocalDateTime localDateTimeNow() {
        // Dropping sub-second parts keeps stored times to whole seconds, e.g. 10:15:30.789 becomes
        // 10:15:30.
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    default Timestamp timestampNow() {
        return Timestamp.valueOf(localDateTimeNow());
    }

    /**
     * MapStruct can pick this method for LocalDateTime to Timestamp properties; a null input stays
     * null instead of throwing.
     */
    default Timestamp localDateTimeToTimestamp(LocalDateTime localDateTime) {
        return localDateTime == null ? null : Timestamp.valueOf(localDateTime);
    }

    default String truncateStringLength(String raw, int length) {
        if ( raw == null ) {
            return  null;
        }

        // Only strings strictly longer than the limit are cut; one of exactly the limit comes back
        // unchanged.
        if ( raw.length() > length ) {
            return raw.substring(0, length);
        }
        else {
            return raw;
        }
    }

    //endregion
}
