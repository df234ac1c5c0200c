/*
 * Answers a task query in three steps: the translator turns the request into a repository
 * parameter, the repository runs the query, and the translator builds the response. Spring
 * supplies both collaborators through the constructor, and no state is kept between calls.
 */
package com.taldevik.xtask.springboot.application;

import com.taldevik.xtask.springboot.application.model.QueryTasksContract;
import com.taldevik.xtask.springboot.application.translator.TaskAppTranslator;
import com.taldevik.xtask.springboot.domain.repository.TaskQueryRepository;
import com.taldevik.xtask.springboot.domain.repository.model.QueryTasks;

import org.springframework.stereotype.Service;

@Service
public class QueryTasksService {

    private final TaskQueryRepository taskQueryRepository;

    private final TaskAppTranslator taskAppTranslator;

    public QueryTasksService(TaskQueryRepository taskQueryRepository, TaskAppTranslator taskAppTranslator) {
        this.taskQueryRepository = taskQueryRepository;
        this.taskAppTranslator = taskAppTranslator;
    }

    public QueryTasksContract.Response queryTasks(QueryTasksContract.Request request) {
        QueryTasks.In param = taskAppTranslator.toQueryTasksParam(request);
        QueryTasks.Out result = taskQueryRepository.queryTasks(param);
        // The original request is passed along with the query output, so the response can be built
        // from both.
        return taskAppTranslator.toQueryTasksResponse(result, request);
    }

}
