/*
 * Implements the translator's abstract mappings field by field and hands every conversion that has
 * logic to the interface's default methods. toTaskDtoList calls toTaskDto per element, which uses
 * toDateStr and toOperations. toQueryTasksParam uses toLimit and toLocalDateTime8, and
 * toQueryTasksResponse hands everything to toQueryTasksResponseResult.
 */
package com.taldevik.xtask.application.translator;

import com.taldevik.xtask.contract.model.QueryTasksContract;
import com.taldevik.xtask.contract.model.TaskDto;
import com.taldevik.xtask.domain.model.Task;
import com.taldevik.xtask.domain.repository.model.QueryTasks;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TaskAppTranslatorImpl implements TaskAppTranslator {

    @Override
    public QueryTasks.In toQueryTasksParam(QueryTasksContract.Request request) {
        // A null request maps to null rather than to an unfiltered query.
        if ( request == null ) {
            return null;
        }

        QueryTasks.In.InBuilder in = QueryTasks.In.builder();

        // toLimit also covers a null pagination by falling back to the first 20 rows.
        in.limit( toLimit( request.getPagination() ) );
        in.taskId( request.getTaskId() );
        in.tenantId( request.getTenantId() );
        in.type( request.getType() );
        in.ownerName( request.getOwnerName() );
        in.createdFrom( toLocalDateTime8(request.getCreatedFrom()) );
        in.createdTo( toLocalDateTime8(request.getCreatedTo()) );

        return in.build();
    }

    @Override
    public QueryTasksContract.Response toQueryTasksResponse(QueryTasks.Out out, QueryTasksContract.Request request) {
        // Returns null only when both inputs are null; otherwise building the result is left to
        // toQueryTasksResponseResult, which reads from both.
        if ( out == null && request == null ) {
            return null;
        }

        QueryTasksContract.Response response = new QueryTasksContract.Response();

        response.setResult( toQueryTasksResponseResult( out, request ) );

        return response;
    }

    @Override
    public TaskDto toTaskDto(Task task) {
        if ( task == null ) {
            return null;
        }

        TaskDto taskDto = new TaskDto();

        taskDto.setId( task.getId() );
        taskDto.setCreatedAt( toDateStr( task.getCreatedAt() ) );
        taskDto.setUpdatedAt( toDateStr( task.getUpdatedAt() ) );
        taskDto.setTenantId( task.getTenantId() );
        taskDto.setName( task.getName() );
        taskDto.setCategory( task.getCategory() );
        taskDto.setType( task.getType() );
        taskDto.setProgress( task.getProgress() );
        // Status is copied as its enum name; a null status leaves the DTO status unset, while
        // operations still gets an empty list.
        if ( task.getStatus() != null ) {
            taskDto.setStatus( task.getStatus().name() );
        }
        taskDto.setOwnerId( task.getOwnerId() );
        taskDto.setOwnerName( task.getOwnerName() );
        taskDto.setStartedAt( toDateStr( task.getStartedAt() ) );
        taskDto.setEndedAt( toDateStr( task.getEndedAt() ) );
        taskDto.setMessage( task.getMessage() );

        // Operations are derived from the status rather than copied from the task.
        taskDto.setOperations( toOperations( task.getStatus() ) );

        return taskDto;
    }

    @Override
    public List<TaskDto> toTaskDtoList(List<Task> tasks) {
        if ( tasks == null ) {
            return null;
        }
        // Keeps the input's order and size; a null element becomes a null entry, since toTaskDto
        // maps null to null.
        List<TaskDto> list = new ArrayList<TaskDto>( tasks.size() );
        for ( Task task : tasks ) {
            list.add( toTaskDto( task ) );
        }
        return list;
    }
}
