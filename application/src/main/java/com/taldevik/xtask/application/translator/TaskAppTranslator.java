/*
 * Declares the mappings from the query contract to the repository's query model, and from domain
 * tasks to task DTOs. Going in, page number and size become an offset/count limit, and compact
 * date strings become start-of-day timestamps. Coming out, timestamps become formatted strings,
 * the status decides the allowed operations, and the request's pagination is joined with the
 * result total. The default methods hold the conversion logic that the mapping annotations call by
 * name.
 */
package com.taldevik.xtask.application.translator;

import com.taldevik.xtask.contract.model.Pagination;
import com.taldevik.xtask.contract.model.QueryTasksContract;
import com.taldevik.xtask.contract.model.TaskDto;
import com.taldevik.xtask.domain.model.Task;
import com.taldevik.xtask.domain.model.TaskStatus;
import com.taldevik.xtask.domain.repository.model.Limit;
import com.taldevik.xtask.domain.repository.model.QueryTasks;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring")
public interface TaskAppTranslator {

    /**
     * Both created bounds go through toLocalDateTime8, so each lands at midnight of its day; limit
     * is built from pagination through toLimit.
     */
    @Mappings({
        @Mapping(target = "createdFrom", expression = "java( toLocalDateTime8(request.getCreatedFrom()) )"),
        @Mapping(target = "createdTo", expression = "java( toLocalDateTime8(request.getCreatedTo()) )"),
        @Mapping(target = "limit", source = "request.pagination")
    })
    QueryTasks.In toQueryTasksParam(QueryTasksContract.Request request);

    /**
     * The result is built by one default method because it needs both the query output and the
     * original request.
     */
    @Mapping(target = "result", expression = "java( toQueryTasksResponseResult(out, request) )")
    QueryTasksContract.Response toQueryTasksResponse(QueryTasks.Out out, QueryTasksContract.Request request);

    @Mapping(target = "operations", expression = "java( toOperations(task.getStatus()) )")
    TaskDto toTaskDto(Task task);

    List<TaskDto> toTaskDtoList(List<Task> tasks);

    /**
     * Only Init and Running offer Stop; any other status, and null, yields an empty list rather
     * than null.
     */
    default List<String> toOperations(TaskStatus status) {
        List<String> result = new ArrayList<>();
        if (status == null) {
            return result;
        }
        if (TaskStatus.Init == status
            || TaskStatus.Running == status)
        {
            result.add(TaskStatus.Action.Stop.name());
        }
        return result;
    }

    /**
     * Null passes through as null; anything else is rendered with a space between the date and the
     * time to the second.
     */
    default String toDateStr(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return localDateTime.format(formatter);
    }

    /**
     * A missing pagination is replaced with a default-constructed one, so the output pagination is
     * always built alongside the total.
     */
    default Pagination.Out toPaginationOut(Pagination.In paginationIn, int total) {
        return Pagination.Out.from(
                paginationIn == null
                    ? new Pagination.In()
                    : paginationIn,
                total
        );
    }

    default QueryTasksContract.Response.Result toQueryTasksResponseResult(QueryTasks.Out out, QueryTasksContract.Request request) {
        QueryTasksContract.Response.Result result = new QueryTasksContract.Response.Result();
        result.setTasks(toTaskDtoList(out.getTasks()));
        result.setPagination(toPaginationOut(request.getPagination(), out.getTotal()));
        return result;
    }

    /**
     * Without pagination the first 20 rows are requested. Pages are 1-based, so offset is (pageNo
     * - 1) * pageSize: page 3 of size 10 gives offset 20 and count 10.
     */
    default Limit toLimit(Pagination.In pagination) {
        if (pagination == null) {
            return Limit.builder().offset(0).count(20).build();
        }
        return Limit.builder()
                .offset((pagination.getPageNo() - 1) * pagination.getPageSize())
                .count(pagination.getPageSize())
                .build();
    }

    /**
     * A null or empty string gives null, leaving that bound unset. Any other value must match
     * yyyyMMdd exactly or LocalDate.parse throws DateTimeParseException.
     */
    default LocalDateTime toLocalDateTime8(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) {
            return null;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        LocalDate date = LocalDate.parse(dateStr, formatter);
        return date.atStartOfDay();
    }

}
