/*
 * Unchecked base exception for task errors, built through the static create factories; the
 * one-argument form passes a null cause.
 */
package com.taldevik.xtask.domain.exception;

public class TaskException extends RuntimeException{
    protected TaskException(String message, Throwable throwable){
        super(message, throwable);
    }

    public static TaskException create(String message){
        return TaskException.create(message, null);
    }

    public static TaskException create(String message, Throwable throwable){
        return new TaskException(message, throwable);
    }
}
