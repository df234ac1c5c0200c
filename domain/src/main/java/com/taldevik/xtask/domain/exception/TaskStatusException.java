/*
 * Unchecked task exception subtype thrown by TaskStatus.next when a transition is not allowed; it
 * is built through the create factories.
 */
package com.taldevik.xtask.domain.exception;

public class TaskStatusException extends TaskException {
    protected TaskStatusException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public static TaskStatusException create(String message){
        return TaskStatusException.create(message, null);
    }

    public static TaskStatusException create(String message, Throwable throwable){
        return new TaskStatusException(message, throwable);
    }
}
