/*
 * Checks task querying end to end: tasks are created through TaskService under a fresh tenant id,
 * read back through QueryTasksService, and compared by id order, page totals, TaskDto fields and
 * the type, owner and creation-day filters.
 */
package com.taldevik.xtask.springboot.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldevik.xtask.application.service.QueryTasksService;
import com.taldevik.xtask.common.helper.IdHelper;
import com.taldevik.xtask.contract.model.Pagination;
import com.taldevik.xtask.contract.model.QueryTasksContract;
import com.taldevik.xtask.contract.model.TaskDto;
import com.taldevik.xtask.domain.model.SubTaskToCreate;
import com.taldevik.xtask.domain.model.Task;
import com.taldevik.xtask.domain.model.TaskToCreate;
import com.taldevik.xtask.springboot.domain.service.TaskService;

import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Runs on the local MariaDB; the tasks belong to tenants of this test alone.
 */
@SpringBootTest
class QueryTasksServiceTest {
    @Autowired
    private QueryTasksService queryTasksService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private IdHelper idHelper;

    /**
     * Each task gets one sub-task and a category limit of 10, which leaves room for the three
     * tasks the test creates in one tenant.
     */
    private Task create(Long tenantId, String type, String ownerName) {
        return taskService.createTask(TaskToCreate.builder()
                .tenantId(tenantId)
                .category("report")
                .type(type)
                .ownerName(ownerName)
                .limitOfCategory(10)
                .subTasks(List.of(SubTaskToCreate.builder().tenantId(tenantId).build()))
                .build());
    }

    /**
     * The page size is fixed at 2 and pageNo counts from 1, so three tasks fill page 1 with two
     * and page 2 with one.
     */
    private QueryTasksContract.Response.Result query(Long tenantId, int pageNo, String type, String ownerName) {
        QueryTasksContract.Request request = new QueryTasksContract.Request();
        request.setTenantId(tenantId);
        request.setType(type);
        request.setOwnerName(ownerName);
        request.setPagination(Pagination.In.builder().pageNo(pageNo).pageSize(2).build());
        return queryTasksService.queryTasks(request).getResult();
    }

    /**
     * Sends the request as built, with no pagination set; the date checks still expect all three
     * tasks in one result.
     */
    private List<Long> ids(QueryTasksContract.Request request) {
        return ids(queryTasksService.queryTasks(request).getResult());
    }

    private List<Long> ids(QueryTasksContract.Response.Result result) {
        return result.getTasks().stream().map(TaskDto::getId).toList();
    }

    @Test
    void queryPagesNewestFirstAndFilters() {
        Long tenantId = idHelper.nextId();
        Task oldest = create(tenantId, "daily", "alice");
        Task middle = create(tenantId, "daily", "bob");
        Task newest = create(tenantId, "weekly", "bob");
        // Matches oldest on type and owner but sits in another tenant, so it must stay out of
        // every result; the total of 3 shows the tenant filter holds.
        create(idHelper.nextId(), "daily", "alice");

        QueryTasksContract.Response.Result first = query(tenantId, 1, null, null);
        assertEquals(List.of(newest.getId(), middle.getId()), ids(first));
        assertEquals(3, first.getPagination().getTotal());
        // Total pages is the total divided by the page size, rounded up: 3 tasks over pages of 2
        // give 2.
        assertEquals(2, first.getPagination().getTotalPages());
        TaskDto dto = first.getTasks().get(0);
        // A task that has not started reports status Init and offers Stop as its only operation.
        assertEquals("Init", dto.getStatus());
        assertEquals(List.of("Stop"), dto.getOperations());
        assertTrue(dto.getCreatedAt().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        assertEquals(List.of(oldest.getId()), ids(query(tenantId, 2, null, null)));
        assertEquals(List.of(middle.getId(), oldest.getId()), ids(query(tenantId, 1, "daily", null)));
        assertEquals(List.of(oldest.getId()), ids(query(tenantId, 1, null, "alice")));

        QueryTasksContract.Request byDate = new QueryTasksContract.Request();
        byDate.setTenantId(tenantId);
        // Day bounds are passed as compact yyyyMMdd strings; the expectations assume all three
        // tasks share this creation day.
        String day = oldest.getCreatedAt().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        byDate.setCreatedFrom(day);
        assertEquals(List.of(newest.getId(), middle.getId(), oldest.getId()), ids(byDate));
        byDate.setCreatedFrom(null);
        // A createdTo of the creation day itself returns nothing, so the upper bound does not take
        // in tasks created on that day.
        byDate.setCreatedTo(day);
        assertEquals(List.of(), ids(byDate));
    }
}
