-- workflow tables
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
-- the workflow engine's instance tables, which its stand-in writes from its processes
CREATE TABLE IF NOT EXISTS processstates (
    objectid BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    keyvalue VARCHAR(30) NOT NULL
);
CREATE TABLE IF NOT EXISTS activitystates (
    objectid BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    keyvalue VARCHAR(30) NOT NULL
);
INSERT INTO processstates VALUES (1000001, 'open.not_running.not_started', 'NOT_STARTED'), (1000003, 'open.running', 'RUNNING'),
    (1000005, 'open.not_running.suspended', 'SUSPENDED'), (1000007, 'closed.completed', 'COMPLETED'),
    (1000009, 'closed.terminated', 'TERMINATED'), (1000011, 'closed.aborted', 'ABORTED') ON CONFLICT DO NOTHING;
INSERT INTO activitystates SELECT * FROM processstates ON CONFLICT DO NOTHING;
CREATE TABLE IF NOT EXISTS processdefinitions (
    objectid BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    packageid VARCHAR(255) NOT NULL,
    processdefinitionversion BIGINT NOT NULL,
    processdefinitioncreated BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS processes (
    id VARCHAR(255) PRIMARY KEY,
    objectid BIGINT NOT NULL,
    version INT NOT NULL,
    name VARCHAR(254),
    description VARCHAR(4000),
    state BIGINT REFERENCES processstates (objectid),
    processdefinition BIGINT REFERENCES processdefinitions (objectid),
    pdefname VARCHAR(255),
    created BIGINT,
    started BIGINT,
    laststatetime BIGINT,
    resourcerequesterid VARCHAR(255),
    activityrequesterprocessid VARCHAR(255),
    activityrequesterid VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS activities (
    id VARCHAR(255) PRIMARY KEY,
    objectid BIGINT NOT NULL,
    version INT NOT NULL,
    processid VARCHAR(255) NOT NULL,
    activitydefinitionid VARCHAR(255) NOT NULL,
    name VARCHAR(254),
    description VARCHAR(4000),
    state BIGINT REFERENCES activitystates (objectid),
    activated BIGINT,
    started BIGINT,
    laststatetime BIGINT,
    resourceid VARCHAR(255),
    pdefname VARCHAR(255)
);
CREATE INDEX IF NOT EXISTS activities_processid ON activities (processid);
CREATE TABLE IF NOT EXISTS assignmentstable (
    objectid BIGSERIAL PRIMARY KEY,
    activityid VARCHAR(255) NOT NULL,
    processid VARCHAR(255) NOT NULL,
    resourceid VARCHAR(255) NOT NULL
);
CREATE INDEX IF NOT EXISTS assignmentstable_activityid ON assignmentstable (activityid);
-- the columns that the assignment queries read: the manager name (package#version#definition) beside the definition id, the activity's object id, acceptance and row version
ALTER TABLE processdefinitions ADD COLUMN IF NOT EXISTS processdefinitionid VARCHAR(255);
ALTER TABLE assignmentstable ADD COLUMN IF NOT EXISTS activity BIGINT;
ALTER TABLE assignmentstable ADD COLUMN IF NOT EXISTS activityprocessid VARCHAR(255);
ALTER TABLE assignmentstable ADD COLUMN IF NOT EXISTS activityprocessdefname VARCHAR(255);
ALTER TABLE assignmentstable ADD COLUMN IF NOT EXISTS isaccepted INT;
ALTER TABLE assignmentstable ADD COLUMN IF NOT EXISTS version INT;
CREATE TABLE IF NOT EXISTS pm_activity_translation (
    packageid VARCHAR(255) NOT NULL,
    processdefid VARCHAR(255) NOT NULL,
    activitydefid VARCHAR(255) NOT NULL,
    language VARCHAR(20) NOT NULL,
    name VARCHAR(1024),
    PRIMARY KEY (packageid, processdefid, activitydefid, language)
);
CREATE TABLE IF NOT EXISTS pm_activated_time (
    id BIGSERIAL PRIMARY KEY,
    activityid VARCHAR(255) UNIQUE,
    activatedtime TIMESTAMP
);
-- the files attached to processes and activities (process and activity hold the engine's object ids)
CREATE SEQUENCE IF NOT EXISTS pm_activity_document_id_seq;
CREATE TABLE IF NOT EXISTS pm_activity_document (
    id BIGINT PRIMARY KEY DEFAULT nextval('pm_activity_document_id_seq'),
    fileid BIGINT,
    process BIGINT,
    userid BIGINT,
    version BIGINT,
    addedhere BOOLEAN NOT NULL DEFAULT false,
    date TIMESTAMP,
    activity BIGINT
);
-- the statuses of the activities (ActivityStatusManagerExtended; the process views skip those of type 1)
CREATE TABLE IF NOT EXISTS pm_activity_status (
    id BIGSERIAL PRIMARY KEY,
    process_id VARCHAR(100) NOT NULL,
    activity_id VARCHAR(100) NOT NULL,
    status_type INT NOT NULL,
    status_is_newest BOOLEAN NOT NULL DEFAULT true,
    check_form_accept BOOLEAN
);
