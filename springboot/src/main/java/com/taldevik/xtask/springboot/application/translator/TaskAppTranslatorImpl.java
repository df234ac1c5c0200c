/*
 * Implements the translator mappings as plain field-by-field copies and delegates dates, limits,
 * operations and pagination to the interface's default helpers. Tasks are converted one at a time
 * into DTOs, with timestamps formatted as text and the allowed operations derived from status.
 */
package com.taldevik.xtask.springboot.application.translator;

import com.taldevik.xtask.springboot.application.model.QueryTasksContract;
import com.taldevik.xtask.springboot.application.model.TaskDto;
import com.taldevik.xtask.springboot.domain.model.Task;
import com.taldevik.xtask.springboot.domain.repository.model.QueryTasks;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TaskAppTranslatorImpl implements TaskAppTranslator {

    @Override
    public QueryTasks.In toQueryTasksParam(QueryTasksContract.Request request) {
        // A null request maps to a null parameter object. Otherwise every field is set, and a
        // missing pagination yields the default limit of offset 0, count 20.
        if (request == null) {
            return null;
        }

        QueryTasks.In.InBuilder in = QueryTasks.In.builder();

        in.limit(toLimit(request.getPagination()));
        in.taskId(request.getTaskId());
        in.tenantId(request.getTenantId());
        in.type(request.getType());
        in.ownerName(request.getOwnerName());
        in.createdFrom(toLocalDateTime8(request.getCreatedFrom()));
        in.createdTo(toLocalDateTime8(request.getCreatedTo()));

        return in.build();
    }

    @Override
    public QueryTasksContract.Response toQueryTasksResponse(QueryTasks.Out out, QueryTasksContract.Request request) {
        // Null is returned only when both inputs are null. Otherwise both are handed to
        // toQueryTasksResponseResult, which reads from each of them.
        if (out == null && request == null) {
            return null;
        }

        QueryTasksContract.Response response = new QueryTasksContract.Response();

        response.setResult( toQueryTasksResponseResult(out, request) );

        return response;
    }

    @Override
    public TaskDto toTaskDto(Task task) {
        if (task == null) {
            return null;
        }

        TaskDto taskDto = new TaskDto();

        taskDto.setId( task.getId() );
        // Timestamps become display strings via toDateStr, and null timestamps stay null.
        taskDto.setCreatedAt( toDateStr(task.getCreatedAt()) );
        taskDto.setUpdatedAt( toDateStr(task.getUpdatedAt()) );
        taskDto.setTenantId( task.getTenantId() );
        taskDto.setName( task.getName() );
        taskDto.setCategory( task.getCategory() );
        taskDto.setType( task.getType() );
        taskDto.setProgress( task.getProgress() );
        taskDto.setStatus( task.getStatus() );
        taskDto.setOwnerId( task.getOwnerId() );
        taskDto.setOwnerName( task.getOwnerName() );
        taskDto.setStartedAt( toDateStr(task.getStartedAt()));
        taskDto.setEndedAt( toDateStr(task.getEndedAt()));
        taskDto.setMessage( task.getMessage() );
        // Operations are derived from status rather than copied, so a Running task's DTO lists
        // Stop.
        taskDto.setOperations( toOperations(task.getStatus()) );

        return taskDto;
    }

    @Override
    public List<TaskDto> toTaskDtoList(List<Task> tasks) {
        if ( tasks == null ) {
            return null;
        }

        // The list is presized to the input and keeps its order; null elements map to null DTOs.
        List<TaskDto> list = new ArrayList<TaskDto>( tasks.size() );
        for ( Task task : tasks ) {
            list.add( toTaskDto( task ) );
        }

        return list;
    }
}
