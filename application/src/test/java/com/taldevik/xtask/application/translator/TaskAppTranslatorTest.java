/*
 * Exercises the query translator's paging, date and operations rules through
 * TaskAppTranslatorImpl, MapStruct's implementation of the interface, created directly rather than
 * through Spring. The tests cover Pagination.Out's page count, the limit used when no pagination
 * is sent, the offset arithmetic, yyyyMMdd date parsing and which statuses offer Stop.
 */
package com.taldevik.xtask.application.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taldevik.xtask.contract.model.Pagination;
import com.taldevik.xtask.contract.model.QueryTasksContract;
import com.taldevik.xtask.domain.model.TaskStatus;
import com.taldevik.xtask.domain.repository.model.Limit;
import com.taldevik.xtask.domain.repository.model.QueryTasks;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaskAppTranslatorTest {
    private final TaskAppTranslator translator = new TaskAppTranslatorImpl();

    private static Pagination.In page(int pageNo, int pageSize) {
        return Pagination.In.builder().pageNo(pageNo).pageSize(pageSize).build();
    }

    @Test
    void totalPagesRoundUp() {
        // 45 rows at 20 a page need 3 pages, 40 rows need exactly 2, and a page size of 0 is
        // expected to give 0 pages rather than a division error.
        assertEquals(3, Pagination.Out.from(page(2, 20), 45).getTotalPages());
        assertEquals(2, Pagination.Out.from(page(2, 20), 40).getTotalPages());
        assertEquals(0, Pagination.Out.from(page(1, 0), 45).getTotalPages());
    }

    @Test
    void missingPaginationIsFirstPageOfTwenty() {
        Limit limit = translator.toLimit(null);
        assertEquals(0, limit.getOffset());
        assertEquals(20, limit.getCount());

        QueryTasks.Out out = QueryTasks.Out.builder().tasks(List.of()).total(41).build();
        // A bare Request has null pagination, so toPaginationOut substitutes a new Pagination.In;
        // the asserts expect page 1 and size 20 from it, and 41 rows at 20 a page round up to 3
        // pages.
        Pagination.Out pagination = translator.toQueryTasksResponse(out, new QueryTasksContract.Request()).getResult().getPagination();
        assertEquals(1, pagination.getPageNo());
        assertEquals(20, pagination.getPageSize());
        assertEquals(3, pagination.getTotalPages());
    }

    @Test
    void pageBecomesOffset() {
        // Page 3 of size 10 skips pages 1 and 2: (3 - 1) * 10 = 20.
        Limit limit = translator.toLimit(page(3, 10));
        assertEquals(20, limit.getOffset());
        assertEquals(10, limit.getCount());
    }

    @Test
    void compactDatesBecomeMidnight() {
        assertEquals(LocalDateTime.of(2026, 1, 2, 0, 0), translator.toLocalDateTime8("20260102"));
        assertNull(translator.toLocalDateTime8(""));
        assertNull(translator.toLocalDateTime8(null));
        // A dashed date does not match the yyyyMMdd pattern, so parsing fails instead of returning
        // null.
        assertThrows(DateTimeParseException.class, () -> translator.toLocalDateTime8("2026-01-02"));
    }

    @Test
    void onlyUnfinishedTasksOfferStop() {
        // Operations are action names, so Stop appears as the string "Stop".
        assertEquals(List.of("Stop"), translator.toOperations(TaskStatus.Init));
        assertEquals(List.of("Stop"), translator.toOperations(TaskStatus.Running));
        // An end status and a null status both give an empty list, not null.
        assertEquals(List.of(), translator.toOperations(TaskStatus.Successful));
        assertEquals(List.of(), translator.toOperations(null));
    }
}
