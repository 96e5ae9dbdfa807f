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
CREATE TABLE IF NOT EXISTS pm_process_translation (
    id BIGSERIAL PRIMARY KEY,
    processid VARCHAR(100),
    language VARCHAR(20),
    name VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS pm_process_data (
    id BIGSERIAL PRIMARY KEY,
    processtypename VARCHAR(255),
    tasktypename VARCHAR(255),
    processfieldname VARCHAR(255),
    processfieldvalue VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS pm_process_data_tr (
    id BIGSERIAL PRIMARY KEY,
    locale VARCHAR(20),
    value VARCHAR(1024),
    translated_entity_id BIGINT,
    translated_field_type VARCHAR(30) NOT NULL
);
CREATE TABLE IF NOT EXISTS pm_activitycomments (
    id BIGSERIAL PRIMARY KEY,
    processid VARCHAR(100),
    processdefid VARCHAR(255),
    activityid VARCHAR(100),
    activitydefid VARCHAR(255),
    userid VARCHAR(100),
    activity_comment VARCHAR(4000),
    timestamp BIGINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ota_changelog (
    id VARCHAR(100) PRIMARY KEY,
    project VARCHAR(100),
    execution_date TIMESTAMP,
    execution_result VARCHAR(20),
    message VARCHAR(4000)
);
CREATE SEQUENCE IF NOT EXISTS pm_change_user_repl_id INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_change_user_repl (
    id BIGINT PRIMARY KEY,
    processdefid VARCHAR(100),
    variableid VARCHAR(100),
    type VARCHAR(20)
);
