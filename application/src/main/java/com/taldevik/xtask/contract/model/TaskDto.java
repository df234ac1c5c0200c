package com.taldevik.xtask.contract.model;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A task as the query returns it: dates as "yyyy-MM-dd HH:mm:ss", status by name, and the actions
 * that the task still offers.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class TaskDto {
    private Long id;
    private Long tenantId;
    private String name;
    private String category;
    private String type;
    private Integer progress;
    private String status;
    private Long ownerId;
    private String ownerName;
    private String message;
    private String createdAt;
    private String updatedAt;
    private String startedAt;
    private String endedAt;
    private List<String> operations;
}
