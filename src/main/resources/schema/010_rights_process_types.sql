-- The trees of rights of users and groups (com.talrarex.database.authorization.Right)
CREATE SEQUENCE IF NOT EXISTS righttable_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS righttable (
    id BIGINT PRIMARY KEY,
    resourceid VARCHAR(255) NOT NULL,
    isgroup BOOLEAN NOT NULL,
    rightlevel VARCHAR(1024) NOT NULL,
    righttype SMALLINT NOT NULL
);
-- The process types and the tables of their indexes (com.talrarex.database.ProcessTypesTable)
CREATE SEQUENCE IF NOT EXISTS processtypestable_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS processtypestable (
    id BIGINT PRIMARY KEY,
    processtypename VARCHAR(255) UNIQUE,
    processindecestable VARCHAR(255)
);
-- The legacy document-class actions (com.talrarex.database.ActionTable): the event that runs
-- them (actionsource), the handler (actiontype), its process or script and its index mapping
CREATE SEQUENCE IF NOT EXISTS actiontable_id_seq;
CREATE TABLE IF NOT EXISTS actiontable (
    id BIGINT PRIMARY KEY,
    docclassid BIGINT,
    actionname VARCHAR(255),
    actionsource VARCHAR(64),
    invokefornewversion BOOLEAN,
    actiontype VARCHAR(64),
    actionvalue VARCHAR(4000),
    actionvalue2 VARCHAR(4000)
);
-- The legacy variable distinctions (com.talrarex.database.variableDistinguish.VariableDistinguishTable)
-- keep an image path and the variable's name in the table of 009_calendars.sql
ALTER TABLE pm_variable_distinguish ADD COLUMN IF NOT EXISTS imagepath VARCHAR(1024);
ALTER TABLE pm_variable_distinguish ADD COLUMN IF NOT EXISTS variablename VARCHAR(255);
