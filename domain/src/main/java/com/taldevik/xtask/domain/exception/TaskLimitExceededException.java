/*
 * Subtype of the unchecked task exception, so catching TaskException also catches it; the
 * one-argument create factory delegates with a null cause.
 */
package com.taldevik.xtask.domain.exception;

public class TaskLimitExceededException extends TaskException {
    protected TaskLimitExceededException(String message, Throwable throwable){
        super(message, throwable);
    }

    public static TaskLimitExceededException create(String message){
        return TaskLimitExceededException.create(message, null);
    }

    public static TaskLimitExceededException create(String message, Throwable throwable){
        return new TaskLimitExceededException(message, throwable);
    }
}
