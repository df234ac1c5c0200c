/*
 * Answers a task query in three steps: translate the request into repository parameters, run the
 * query, and translate the result back. The original request is passed along so the response can
 * echo its pagination.
 */
package com.taldevik.xtask.springboot.application.service;

import com.taldevik.xtask.springboot.application.model.QueryTasksContract;
import com.taldevik.xtask.springboot.application.translator.TaskAppTranslator;
import com.taldevik.xtask.springboot.domain.repository.TaskQueryRepository;
import com.taldevik.xtask.springboot.domain.repository.model.QueryTasks;

import org.springframework.stereotype.Service;

@Service("springbootQueryTasksService")
public class QueryTasksService {

    private final TaskQueryRepository taskQueryRepository;
    private final TaskAppTranslator taskAppTranslator;

    public QueryTasksService(TaskQueryRepository taskQueryRepository, TaskAppTranslator taskAppTranslator) {
        this.taskQueryRepository = taskQueryRepository;
        this.taskAppTranslator = taskAppTranslator;
    }

    /**
     * The request is used twice: once to build the query, and again so the response computes page
     * counts from the same pagination the query was limited by.
     */
    public QueryTasksContract.Response queryTasks(QueryTasksContract.Request request) {
        QueryTasks.In param = taskAppTranslator.toQueryTasksParam(request);
        QueryTasks.Out result = taskQueryRepository.queryTasks(param);
        return taskAppTranslator.toQueryTasksResponse(result, request);
    }

}
