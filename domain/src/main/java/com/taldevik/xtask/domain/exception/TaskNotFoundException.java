/*
 * Unchecked task exception subtype built through the create factories; the single-argument factory
 * delegates to the two-argument one with a null cause.
 */
package com.taldevik.xtask.domain.exception;

public class TaskNotFoundException extends TaskException{
    protected TaskNotFoundException(String message, Throwable throwable){
        super(message, throwable);
    }

    public static TaskNotFoundException create(String message){
        return TaskNotFoundException.create(message, null);
    }

    public static TaskNotFoundException create(String message, Throwable throwable){
        return new TaskNotFoundException(message, throwable);
    }
}
