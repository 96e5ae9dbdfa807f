-- issue 5: workflow tables
CREATE TABLE IF NOT EXISTS pm_delegatedactivities (
    id BIGSERIAL PRIMARY KEY,
    activityid VARCHAR(100),
    userid VARCHAR(100),
    delegateduser VARCHAR(100),
    transfertype VARCHAR(20),
    redirection BOOLEAN NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS pm_activity_lock (
    processdefid VARCHAR(100) NOT NULL,
    activitydefid VARCHAR(100) NOT NULL,
    PRIMARY KEY (processdefid, activitydefid)
);
CREATE TABLE IF NOT EXISTS pm_process_docclass (
    id BIGSERIAL PRIMARY KEY,
    processdefid VARCHAR(100),
    docclassid BIGINT
);
