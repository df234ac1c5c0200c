/*
 * Describes a task to create together with its sub-tasks, and checks the minimum input before
 * creation.
 */
package com.taldevik.xtask.domain.model;

import com.taldevik.xtask.domain.exception.TaskException;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * limitOfCategory caps the unfinished tasks of one tenant and category.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TaskToCreate implements Verifiable {
    private Long tenantId;
    private String name;
    private String category;
    private String type;
    private Long ownerId;
    private String ownerName;
    private int limitOfCategory;
    private List<SubTaskToCreate> subTasks;

    /**
     * Stops at the first failed check and throws TaskException with a message; name, type, owner
     * and the sub-task contents are not checked.
     */
    @Override
    public void verify() {
        if (tenantId == null) {
            throw TaskException.create("任务创建失败：租户ID不能为空");
        }
        if (category == null || category.isEmpty()) {
            throw TaskException.create("任务创建失败：任务种类不能为空");
        }
        // limitOfCategory is a primitive int, so a builder that never sets it leaves 0, which
        // fails here.
        if (limitOfCategory < 1) {
            throw TaskException.create(String.format("任务创建失败：可创建任务数量上限[%d]不能小于1", limitOfCategory));
        }
        // An empty list counts the same as a missing one: a task needs at least one sub-task.
        if (subTasks == null || subTasks.isEmpty()) {
            throw TaskException.create("任务创建失败：至少需要一个子任务");
        }
    }
}
