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
