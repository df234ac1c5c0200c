/*
 * Answers a task query by turning the contract request into repository parameters, running the
 * query, then building the response from the result and the original request. Its only state is
 * the two injected collaborators.
 */
package com.taldevik.xtask.application.service;

import com.taldevik.xtask.application.translator.TaskAppTranslator;
import com.taldevik.xtask.contract.model.QueryTasksContract;
import com.taldevik.xtask.domain.repository.TaskQueryRepository;
import com.taldevik.xtask.domain.repository.model.QueryTasks;

import org.springframework.stereotype.Service;

@Service
public class QueryTasksService {
    private final TaskQueryRepository taskQueryRepository;
    private final TaskAppTranslator taskAppTranslator;

    public QueryTasksService(TaskQueryRepository taskQueryRepository, TaskAppTranslator taskAppTranslator) {
        this.taskQueryRepository = taskQueryRepository;
        this.taskAppTranslator = taskAppTranslator;
    }

    /**
     * The request goes to the response translator again because the pagination sent back in the
     * response comes from the request, not from the repository result.
     */
    public QueryTasksContract.Response queryTasks(QueryTasksContract.Request request) {
        QueryTasks.In param = taskAppTranslator.toQueryTasksParam(request);
        QueryTasks.Out result = taskQueryRepository.queryTasks(param);
        return taskAppTranslator.toQueryTasksResponse(result, request);
    }
}
