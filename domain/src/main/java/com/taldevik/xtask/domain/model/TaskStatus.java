/*
 * Task lifecycle state machine in which each status belongs to a Category. The next method maps
 * the current status plus an Action to the following status, or throws TaskStatusException. Init
 * can move to any other status, Running can move only to Successful or Failed, and the three End
 * statuses accept no action. The static sets group status names by category.
 */
package com.taldevik.xtask.domain.model;

import com.taldevik.xtask.domain.exception.TaskStatusException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum TaskStatus {
    Init(Category.Begin),
    Running(Category.Doing),
    Stopped(Category.End),
    Successful(Category.End),
    Failed(Category.End);

    public static final Set<String> notEndedStatusSets;

    public static final Set<String> endedStatusSets;

    static {
        // Runs after every constant is constructed, so values() and each category are available;
        // the sets hold names rather than enum values, for comparing with string columns.
        notEndedStatusSets = new HashSet<>();
        notEndedStatusSets.addAll(Arrays.stream(TaskStatus.values())
                .filter(t -> Category.Begin == t.category || Category.Doing == t.category)
                .map(Enum::name)
                .collect(Collectors.toSet()));

        endedStatusSets = new HashSet<>();
        endedStatusSets.addAll(Arrays.stream(TaskStatus.values())
                .filter(t -> Category.End == t.category)
                .map(Enum::name)
                .collect(Collectors.toSet()));
    }

    private final Category category;

    TaskStatus(Category category) {
        this.category = category;
    }

    /**
     * Example: Init.next(Stop) returns Stopped, while Running.next(Stop) throws, because Running
     * accepts only Success and Fail; a null action also ends in a throw.
     */
    public TaskStatus next(Action action) {
        switch (this) {
            case Init -> {
                if (action == Action.Start) return Running;
                if (action == Action.Stop) return Stopped;
                if (action == Action.Success) return Successful;
                if (action == Action.Fail) return Failed;

                throw TaskStatusException.create(
                        String.format("任务状态变更失败[%s不支持%s]", this, action)
                );
            }
            case Running -> {
                if (action == Action.Success) return Successful;
                if (action == Action.Fail) return Failed;

                throw TaskStatusException.create(
                        String.format("任务状态变更失败[%s不支持%s]", this, action)
                );
            }
            // 其他状态为终态, 无法继续迁移
            case Successful, Failed, Stopped -> throw TaskStatusException.create(
                    String.format("任务状态变更失败[%s不支持%s]", this, action)
            );
        }

        // Reached only if a constant has no case above; every current constant is covered, so this
        // throw applies only to constants added without a case.
        throw TaskStatusException.create("任务状态变更失败");
    }

    public Category toCategory() {
        return this.category;
    }

    public enum Action {
        Start, Stop, Success, Fail,
    }

    public enum Category {
        Begin, Doing, End,
    }
}
