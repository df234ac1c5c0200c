/*
 * Starts a Spring Boot host whose own bean is one command-line runner. The runner creates a task
 * through TaskService, loads its sub-tasks, starts both, ends one with success and the other with
 * failure, then prints the loaded task and the result of QueryTasksService for the same tenant.
 */
package com.taldevik.xtask.example;

import com.taldevik.xtask.application.service.QueryTasksService;
import com.taldevik.xtask.contract.model.QueryTasksContract;
import com.taldevik.xtask.domain.model.SubTask;
import com.taldevik.xtask.domain.model.SubTaskToCreate;
import com.taldevik.xtask.domain.model.Task;
import com.taldevik.xtask.domain.model.TaskToCreate;
import com.taldevik.xtask.springboot.domain.service.TaskService;

import java.util.List;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A host of the library: the auto-configuration brings every bean. It runs one task of a fresh
 * tenant with two sub-tasks, one successful and one failed, prints it and the query, and exits.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner run(TaskService taskService, QueryTasksService queryTasksService) {
        return args -> {
            // The current time in milliseconds serves as the tenant id, so each run writes under a
            // new tenant and earlier runs' tasks do not count against the limitOfCategory of 1.
            Long tenantId = System.currentTimeMillis();
            Task task = taskService.createTask(TaskToCreate.builder()
                    .tenantId(tenantId)
                    .name("example")
                    .category("report")
                    .type("daily")
                    .ownerName("alice")
                    .limitOfCategory(1)
                    .subTasks(List.of(SubTaskToCreate.builder().tenantId(tenantId).build(),
                            SubTaskToCreate.builder().tenantId(tenantId).build()))
                    .build());

            // The sub-task ids come from a fresh load by tenant and task id; indexing 0 and 1
            // needs both created sub-tasks to come back.
            List<SubTask> subTasks = taskService.loadSubTasks(tenantId, task.getId());
            // Both sub-tasks are started before either ends, so success and fail are applied from
            // Running, a move TaskStatus.next accepts.
            taskService.startSubTask(tenantId, subTasks.get(0).getId());
            taskService.startSubTask(tenantId, subTasks.get(1).getId());
            taskService.successSubTask(tenantId, subTasks.get(0).getId());
            // The failure reason becomes the second sub-task's message.
            taskService.failSubTask(tenantId, subTasks.get(1).getId(), "disk full");

            System.out.println("Task: " + taskService.loadTask(tenantId, task.getId()));

            QueryTasksContract.Request request = new QueryTasksContract.Request();
            request.setTenantId(tenantId);
            // Only tenantId is set, so every other filter stays null and paging falls back to the
            // first 20 rows.
            System.out.println("Query: " + queryTasksService.queryTasks(request));
        };
    }
}
