package com.taldevik.xtask.contract.model;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Request and response of the task query.
 */
public class QueryTasksContract {

    /**
     * Every filter is optional; createdFrom and createdTo are dates in yyyyMMdd form.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class Request {
        private Long taskId;
        private Long tenantId;
        private String type;
        private String ownerName;
        private String createdFrom;
        private String createdTo;
        private Pagination.In pagination;
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class Response {
        private Result result;

        @Getter
        @Setter
        @ToString
        @NoArgsConstructor
        public static class Result {
            private List<TaskDto> tasks;
            private Pagination.Out pagination;
        }
    }
}
