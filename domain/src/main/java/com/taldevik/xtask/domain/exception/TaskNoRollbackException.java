/*
 * Extends Throwable directly, not RuntimeException, so it is checked: throwers must declare it,
 * and catch blocks for Exception or RuntimeException do not catch it.
 */
package com.taldevik.xtask.domain.exception;

public class TaskNoRollbackException extends Throwable {
    protected TaskNoRollbackException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public static TaskNoRollbackException create(String message){
        return TaskNoRollbackException.create(message, null);
    }

    public static TaskNoRollbackException create(String message, Throwable throwable){
        return new TaskNoRollbackException(message, throwable);
    }
}
