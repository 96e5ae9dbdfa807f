-- the users of the program's positions (pm_positions.userid) under the name that the customer parts' SQL reads.
-- Their position id is text that compares with a position's id as a number (004_com, 006_com, 012_com) and as text
-- (016_talrarex, 006_com): a domain over varchar with its own = against bigint.
DO 'BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_type WHERE typname = ''pm_userposition_id'') THEN
        CREATE DOMAIN pm_userposition_id AS varchar(255);
        CREATE FUNCTION pm_userposition_id_eq(pm_userposition_id, bigint) RETURNS boolean
            AS ''SELECT $1::varchar = $2::varchar'' LANGUAGE sql IMMUTABLE;
        CREATE OPERATOR = (LEFTARG = pm_userposition_id, RIGHTARG = bigint, FUNCTION = pm_userposition_id_eq);
    END IF;
    IF EXISTS (SELECT 1 FROM pg_tables WHERE schemaname = current_schema() AND tablename = ''pm_userposition'') THEN
        DROP TABLE pm_userposition;
    END IF;
END';
CREATE OR REPLACE VIEW pm_userposition AS
    SELECT u.userid, CAST(p.id AS pm_userposition_id) AS positionid FROM pm_positions p JOIN usertable u ON u.objectid = p.userid;
-- the document classes and their indexes under the names that 016_talrarex's PlannedTask reads
CREATE OR REPLACE VIEW pm_docclasses AS SELECT id, name AS docclassname FROM pm_docclass;
CREATE OR REPLACE VIEW pm_indecies AS SELECT id, name AS indexname, docclassid FROM pm_docclass_index;
-- the document class of 009_com's complaint reports (ReklamacjeController.GenerateJasperRecord), on a device and directory
-- of its own under target/archive, with its index table
DO 'DECLARE class_id bigint; device_id bigint; directory_id bigint;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pm_docclass WHERE name = ''Reklamacje temp'') THEN
        device_id := nextval(''pm_devices_id_seq'');
        INSERT INTO pm_devices (id, device_name, device_path) VALUES (device_id, ''Reklamacje temp'', ''target/archive/'');
        directory_id := nextval(''pm_directories_id_seq'');
        INSERT INTO pm_directories (id, directory_name, deviceid) VALUES (directory_id, ''reklamacje_temp'', device_id);
        class_id := nextval(''pm_docclass_id_seq'');
        INSERT INTO pm_docclass (id, name, description, directoryid) VALUES (class_id, ''Reklamacje temp'', ''Plik tymczasowy'', directory_id);
        EXECUTE ''CREATE TABLE pm_idx000'' || class_id || '' (id BIGSERIAL PRIMARY KEY, fileid BIGINT,''
            || '' expired INTEGER NOT NULL DEFAULT 0, expiretion_date TIMESTAMP)'';
    END IF;
END';
-- the virtual table of the invoice process's settings that 018_talrarex's P0031ProcFak_ShowPzModule reads (the tolerance,
-- configId 2, and its limit, 3); the installation fills it
CREATE TABLE IF NOT EXISTS "procFakConfig" ("configId" varchar(255), "configVal" varchar(255));
