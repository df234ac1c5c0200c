/*
 * Declares MapStruct mappings between the query request and response contract and the repository
 * query types, with default helpers for dates, pagination and allowed task operations. Requests
 * become QueryTasks.In, with date strings turned into start-of-day timestamps and pagination
 * turned into a Limit. Results become a response whose pagination is recomputed from the request
 * and the returned total.
 */
package com.taldevik.xtask.springboot.application.translator;

import com.taldevik.xtask.springboot.application.model.Pagination;
import com.taldevik.xtask.springboot.application.model.QueryTasksContract;
import com.taldevik.xtask.springboot.application.model.TaskDto;
import com.taldevik.xtask.springboot.domain.model.Task;
import com.taldevik.xtask.springboot.domain.model.TaskStatus;
import com.taldevik.xtask.springboot.domain.repository.model.Limit;
import com.taldevik.xtask.springboot.domain.repository.model.QueryTasks;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring")
public interface TaskAppTranslator {

    // QueryTasksContract.Request -> QueryTasks.In
    @Mappings({
            // Date bounds pass through toLocalDateTime8 because they arrive as yyyyMMdd text. The
            // limit is taken from the request's pagination and converted by toLimit.
            @Mapping(target = "createdFrom", expression = "java( toLocalDateTime8(request.getCreatedFrom()) )"),
            @Mapping(target = "createdTo", expression = "java( toLocalDateTime8(request.getCreatedTo()) )"),
            @Mapping(target = "limit", source = "request.pagination")
    })
    QueryTasks.In toQueryTasksParam(QueryTasksContract.Request request);

    // QueryTasksContract.Response <- QueryTasks.Out & QueryTasksContract.Request
    @Mapping(target = "result", expression = "java( toQueryTasksResponseResult(out, request) )")
    QueryTasksContract.Response toQueryTasksResponse(QueryTasks.Out out, QueryTasksContract.Request request);

    // get showed operations
    @Mapping(target = "operations", expression = "java( toOperations(task.getStatus()) )")
    TaskDto toTaskDto(Task task);

    List<TaskDto> toTaskDtoList(List<Task> tasks);

    /**
     * Only Init and Running tasks offer Stop. Any other status, or a null status, gives an empty
     * list, and a new list is built on each call.
     */
    default List<TaskStatus.Action> toOperations(TaskStatus status) {
        List<TaskStatus.Action> result = new ArrayList<>();
        if (Objects.isNull(status)) {
            return result;
        }
        if (status == TaskStatus.Init || status == TaskStatus.Running) {
            result.add(TaskStatus.Action.Stop);
        }
        return result;
    }

    /**
     * Formats timestamps as yyyy-MM-dd HH:mm:ss for display; a null timestamp stays null.
     */
    default String toDateStr( LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return localDateTime.format(formatter);
    }

    /**
     * A missing pagination is replaced by a freshly constructed Pagination.In, so Out.from always
     * receives an object to read page number and size from.
     */
    default Pagination.Out toPaginationOut(Pagination.In paginationIn, int total) {
        return Pagination.Out.from(
                Objects.isNull(paginationIn) ? new Pagination.In() : paginationIn,
                total);
    }

    /**
     * Calls getters on both out and request directly, so both must be non-null.
     */
    default QueryTasksContract.Response.Result toQueryTasksResponseResult(QueryTasks.Out out, QueryTasksContract.Request request){
        QueryTasksContract.Response.Result result = new QueryTasksContract.Response.Result();
        result.setTasks( toTaskDtoList(out.getTasks()) );
        result.setPagination( toPaginationOut(request.getPagination(), out.getTotal()) );
        return result;
    }

    /**
     * Without pagination the query uses offset 0 and count 20, the first twenty rows.
     */
    default Limit toLimit(Pagination.In pagination) {
        if (Objects.isNull(pagination)) {
            return Limit.builder()
                    .offset(0)
                    .count(20)
                    .build();
        }
        return pagination.toLimit();
    }

    /**
     * A null or empty string means no bound. Otherwise the text must be exactly yyyyMMdd and
     * becomes midnight at the start of that day. Other text makes LocalDate.parse throw
     * DateTimeParseException.
     */
    default LocalDateTime toLocalDateTime8(String dateStr) {
        if (Objects.isNull(dateStr) || dateStr.isEmpty()) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        return LocalDate.parse(dateStr, formatter).atStartOfDay();
    }

}
