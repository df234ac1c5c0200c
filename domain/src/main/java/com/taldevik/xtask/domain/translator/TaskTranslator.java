/*
 * MapStruct mapper, generated as a Spring bean, that turns creation and state-change commands into
 * domain Task and SubTask objects or into task, sub-task and category database records, and turns
 * records back into domain objects. New tasks get ids from the caller's IdHelper, timestamps from
 * localDateTimeNow, progress 0 and status Init, and the same defaults are applied to their
 * sub-tasks through createSubTasksFrom. The list methods map each element with the single-item
 * method for that element type. The default methods at the end supply the timestamps and the
 * message truncation that the mapping expressions call.
 */
package com.taldevik.xtask.domain.translator;

import com.taldevik.xtask.common.dao.model.entity.tables.records.TSubTaskRecord;
import com.taldevik.xtask.common.dao.model.entity.tables.records.TTaskCategoryRecord;
import com.taldevik.xtask.common.dao.model.entity.tables.records.TTaskRecord;
import com.taldevik.xtask.common.helper.IdHelper;
import com.taldevik.xtask.domain.model.SubTask;
import com.taldevik.xtask.domain.model.SubTaskToBatchStop;
import com.taldevik.xtask.domain.model.SubTaskToCreate;
import com.taldevik.xtask.domain.model.SubTaskToFail;
import com.taldevik.xtask.domain.model.SubTaskToStart;
import com.taldevik.xtask.domain.model.SubTaskToStop;
import com.taldevik.xtask.domain.model.SubTaskToSuccess;
import com.taldevik.xtask.domain.model.Task;
import com.taldevik.xtask.domain.model.TaskToCreate;
import com.taldevik.xtask.domain.model.TaskToProgress;
import com.taldevik.xtask.domain.model.TaskToStart;
import com.taldevik.xtask.domain.model.TaskToStatus;
import com.taldevik.xtask.domain.model.TaskToStop;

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
 * @desc componentModel属性设置为spring，表示这里生成的对象交给Spring IOC容器管理。
 *       这里Mappings 所有映射关系
 *       Mapping 单个映射关系
 *       target：目标对象 的 字段名称
 */
@Mapper(componentModel = "spring")

public interface TaskTranslator {

    /**
     * Create Task
     */
    @Mappings(value = {
            @Mapping(target = "createdAt", expression = "java( localDateTimeNow() )"),
            @Mapping(target = "updatedAt", expression = "java( localDateTimeNow() )"),
            @Mapping(target = "id", expression = "java( idHelper.nextId() )"),
            @Mapping(target = "progress", constant = "0"),
            @Mapping(target = "status", constant = "Init"),
            @Mapping(target = "subTasks", expression = "java( createSubTasksFrom(source.getSubTasks(), task.getId(), idHelper) )"),
    })
    Task createFrom(TaskToCreate source, IdHelper idHelper);

    /**
     * Create SubTask
     */
    @Mappings(value = {
            @Mapping(target = "createdAt", expression = "java( localDateTimeNow() )"),
            @Mapping(target = "updatedAt", expression = "java( localDateTimeNow() )"),
            @Mapping(target = "id", expression = "java( idHelper.nextId() )"),
            @Mapping(target = "taskId", source = "taskId"),
            @Mapping(target = "progress", constant = "0"),
            @Mapping(target = "status", constant = "Init")
    })
    SubTask createSubTaskFrom(SubTaskToCreate source, Long taskId, IdHelper idHelper);

    /**
     * Called from the createFrom mapping expression. Every sub-task in the list gets the same
     * parent taskId and the same idHelper, so each one draws its own id from idHelper.nextId() and
     * takes the Init/0 defaults from createSubTaskFrom.
     */
    default List<SubTask> createSubTasksFrom(List<SubTaskToCreate> tasks, Long taskId, IdHelper idHelper) {
        // A null list stays null rather than becoming an empty list, while an empty list maps to
        // an empty list.
        if (tasks == null) {
            return null;
        } else {
            return tasks.stream()
                    .map(subTaskToCreate -> this.createSubTaskFrom(subTaskToCreate, taskId, idHelper))
                    .collect(Collectors.toList());
        }
    }

    /**
     * SubTaskToStop -> SubTaskToBatchStop
     * sourceAttributeName -> targetAttributeName
     */
    @Mappings(value = {
            @Mapping(target = "idList", source = "subTaskIdList")
    })
    SubTaskToBatchStop toBatchStop(SubTaskToStop source, List<Long> subTaskIdList);

    /**
     * update Task MappingTarget
     */
    void updateTask(@MappingTarget Task task, Task source);

    /**
     * TaskRecord to Task
     */
    List<Task> fromTaskRecords(List<TTaskRecord> taskRecords);

    /**
     * Element mapping that MapStruct uses for each item of fromTaskRecords. It leaves subTasks to
     * whatever the record provides; the two-argument overload below is the way to attach loaded
     * sub-tasks.
     */
    Task fromTaskRecord(TTaskRecord taskRecord);

    /**
     * 指定taskRecord转换Task，并且设置subTasks属性
     */
    @Mappings(value = {
            @Mapping(target = "subTasks", source = "subTasks")
    })
    Task fromTaskRecord(TTaskRecord taskRecord, List<SubTask> subTasks);

    /**
     * Each element goes through the toSubTaskRecord overload whose parameter is SubTask, because
     * the element type picks the overload.
     */
    List<TSubTaskRecord> toSubTaskRecords(List<SubTask> subTasks);

    /**
     * Element mapping used for each item of fromSubTaskRecords.
     */
    SubTask fromSubTaskRecord(TSubTaskRecord subTaskRecord);

    /**
     * update SubTask MappingTarget
     *
     * @param subTask
     * @param source
     */
    void updateSubTask(@MappingTarget SubTask subTask, SubTask source);

    /**
     * subTaskRecord to SubTask
     *
     * @param subTaskRecords
     */
    List<SubTask> fromSubTaskRecords(List<TSubTaskRecord> subTaskRecords);

    /**
     * Task -> TaskRecord
     */
    TTaskRecord toTaskRecord(Task task);

    /**
     * TaskToStart -> TaskRecord
     */
    TTaskRecord toTaskRecord(TaskToStart taskToStart);

    /**
     * TaskToStop -> TaskRecord
     */
    TTaskRecord toTaskRecord(TaskToStop taskToStop);


    /**
     * TaskToStatus + TaskToProgress -> TaskRecord
     */
    @Mappings(value = {
            @Mapping(target = "id", source = "taskToStatus.id"),
            @Mapping(target = "tenantId", source = "taskToStatus.tenantId"),
            @Mapping(target = "updatedAt", source = "taskToProgress.updatedAt"),
            @Mapping(target = "startedAt", source = "taskToStatus.startedAt"),
            @Mapping(target = "endedAt", source = "taskToStatus.endedAt")
    })
    TTaskRecord toTaskRecord(TaskToStatus taskToStatus, TaskToProgress taskToProgress);

    /**
     * TaskToProgress -> TaskRecord
     */
    TTaskRecord toTaskRecord(TaskToProgress taskToProgress);

    /**
     * SubTask -> SubTaskRecord
     */
    TSubTaskRecord toSubTaskRecord(SubTask subTask);

    /**
     * SubTaskToStart -> SubTaskRecord
     */
    TSubTaskRecord toSubTaskRecord(SubTaskToStart subTaskToStart);

    /**
     * SubTaskToSuccess -> SubTaskRecord
     */
    TSubTaskRecord toSubTaskRecord(SubTaskToSuccess subTaskToSuccess);

    /**
     * SubTaskToFail -> SubTaskRecord
     */
    @Mappings(value = {
            @Mapping(target = "message", expression = "java( truncateStringLength(subTaskToFail.getMessage(), 1000) )"),
    })
    TSubTaskRecord toSubTaskRecord(SubTaskToFail subTaskToFail);

    /**
     * SubTaskToBatchStop -> SubTaskRecord
     */
    TSubTaskRecord toSubTaskRecord(SubTaskToBatchStop subTaskToBatchStop);

    /**
     * createdAt and updatedAt come from two separate timestampNow calls. Both are cut to whole
     * seconds, so they are equal unless a second boundary passes between the calls.
     */
    @Mappings(value = {
            @Mapping(target = "tenantId", source = "tenantId"),
            @Mapping(target = "category", source = "category"),
            @Mapping(target = "createdAt", expression = "java( timestampNow() )"),
            @Mapping(target = "updatedAt", expression = "java( timestampNow() )"),
    })
    TTaskCategoryRecord createCategoryRecordFrom(Long tenantId, String category);

    // ################################# Utility Methods #################################

    /**
     * Current time truncated to seconds
     */
    default LocalDateTime localDateTimeNow() {
        // Drops the fractional second, so 10:15:30.789 becomes 10:15:30. Every generated createdAt
        // and updatedAt therefore holds whole seconds.
        return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    default Timestamp timestampNow() {
        // Timestamp.valueOf reads the LocalDateTime as a wall-clock time in the JVM default time
        // zone.
        return Timestamp.valueOf(localDateTimeNow());
    }

    /**
     * LocalDateTime To Timestamp
     */
    default Timestamp localDateTimeToTimestamp(LocalDateTime localDateTime) {
        // Null-safe conversion that generated mappings can use when a LocalDateTime field feeds a
        // Timestamp field. A null input gives a null output instead of an exception.
        return localDateTime == null ? null : Timestamp.valueOf(localDateTime);
    }

    /**
     * 限制字串长度，超过长度则截取
     *
     * @param raw
     * @param length
     */
    default String truncateStringLength(String raw, int length) {
        // A null message, for example from a SubTaskToFail with no message, passes through as
        // null.
        if (raw == null) {
            return null;
        }

        // Only a string longer than the limit is cut. With the limit of 1000 used for failure
        // messages, a 1200-character message keeps its first 1000 characters and a 1000-character
        // one is returned whole.
        if (raw.length() > length) {
            return raw.substring(0, length);
        }

        // The original instance comes back unchanged when it already fits.
        return raw;
    }

}
