CREATE TABLE IF NOT EXISTS t_task (
    id BIGINT NOT NULL,
    tenant_id BIGINT NOT NULL,
    name VARCHAR(255),
    category VARCHAR(128) NOT NULL,
    type VARCHAR(128),
    progress INT NOT NULL,
    status VARCHAR(32) NOT NULL,
    owner_id BIGINT,
    owner_name VARCHAR(255),
    message VARCHAR(1000),
    created_at DATETIME NOT NULL,
    updated_at DATETIME NOT NULL,
    started_at DATETIME,
    ended_at DATETIME,
    PRIMARY KEY (id)
    /* [jooq ignore start] */, INDEX idx_task_tenant_category (tenant_id, category)/* [jooq ignore stop] */
);

CREATE TABLE IF NOT EXISTS t_sub_task (
    id BIGINT NOT NULL,
    tenant_id BIGINT NOT NULL,
    task_id BIGINT NOT NULL,
    progress INT NOT NULL,
    status VARCHAR(32) NOT NULL,
    message VARCHAR(1000),
    created_at DATETIME NOT NULL,
    updated_at DATETIME NOT NULL,
    started_at DATETIME,
    ended_at DATETIME,
    PRIMARY KEY (id)
    /* [jooq ignore start] */, INDEX idx_sub_task_tenant_task (tenant_id, task_id)/* [jooq ignore stop] */
);

CREATE TABLE IF NOT EXISTS t_task_category (
    tenant_id BIGINT NOT NULL,
    category VARCHAR(128) NOT NULL,
    created_at DATETIME NOT NULL,
    updated_at DATETIME NOT NULL,
    PRIMARY KEY (tenant_id, category)
);
