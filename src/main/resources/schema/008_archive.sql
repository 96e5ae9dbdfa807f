-- the archive (devices, directories, document classes, their indexes, actions and
-- protections, files and versions, links), translations, custom files and the indexing queue
CREATE SEQUENCE IF NOT EXISTS pm_devices_id_seq;
CREATE TABLE IF NOT EXISTS pm_devices (
    id bigint PRIMARY KEY,
    device_name varchar(255),
    device_path varchar(1024),
    device_size bigint,
    device_free_space bigint
);
CREATE SEQUENCE IF NOT EXISTS pm_directories_id_seq;
CREATE TABLE IF NOT EXISTS pm_directories (
    id bigint PRIMARY KEY,
    directory_name varchar(255),
    directory_size bigint,
    directory_free_space bigint,
    directory_threshold bigint,
    deviceid bigint REFERENCES pm_devices (id),
    root_dirid bigint REFERENCES pm_directories (id)
);
CREATE SEQUENCE IF NOT EXISTS pm_docclass_id_seq;
CREATE TABLE IF NOT EXISTS pm_docclass (
    id bigint PRIMARY KEY,
    name varchar(255),
    description varchar(1024),
    directoryid bigint REFERENCES pm_directories (id),
    compressing boolean NOT NULL DEFAULT false,
    encoding boolean NOT NULL DEFAULT false,
    indexing boolean NOT NULL DEFAULT false,
    show_by_link boolean NOT NULL DEFAULT false,
    cipher_algorithm varchar(255),
    key_length bigint,
    expiration varchar(255),
    expiration_type varchar(64),
    fts_server_id varchar(255),
    index_path varchar(1024),
    max_file_size bigint,
    icon_name varchar(255),
    icon_color varchar(64),
    orderid bigint,
    logical_connection varchar(16)
);
CREATE SEQUENCE IF NOT EXISTS pm_docclass_index_id_seq;
CREATE TABLE IF NOT EXISTS pm_docclass_index (
    id bigint PRIMARY KEY,
    name varchar(255),
    description varchar(1024),
    type varchar(32),
    index_values varchar(4000),
    orderid bigint,
    docclassid bigint REFERENCES pm_docclass (id) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_index_pattern_id_seq;
CREATE TABLE IF NOT EXISTS pm_index_pattern (
    id bigint PRIMARY KEY,
    pattern varchar(1024),
    replacement varchar(1024),
    is_regex boolean,
    indexid bigint REFERENCES pm_docclass_index (id) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_docclass_action_id_seq;
CREATE TABLE IF NOT EXISTS pm_docclass_action (
    id bigint PRIMARY KEY,
    name varchar(255),
    handler_type varchar(64),
    action_value varchar(4000),
    action_value2 varchar(4000),
    include_closed boolean,
    docclassid bigint REFERENCES pm_docclass (id) ON DELETE CASCADE
);
-- the event on which an action runs (DocumentClassActionFinder.findByType)
ALTER TABLE pm_docclass_action ADD COLUMN IF NOT EXISTS event_type varchar(64);
CREATE TABLE IF NOT EXISTS pm_docclass_protection (
    docclassid bigint NOT NULL,
    is_group boolean NOT NULL,
    resourceid varchar(255) NOT NULL,
    logical_connection varchar(16),
    PRIMARY KEY (docclassid, is_group, resourceid)
);
CREATE SEQUENCE IF NOT EXISTS pm_document_protection_id_seq;
CREATE TABLE IF NOT EXISTS pm_document_protection (
    id bigint PRIMARY KEY,
    docclassid bigint REFERENCES pm_docclass (id) ON DELETE CASCADE,
    userid varchar(255),
    is_group boolean NOT NULL DEFAULT false,
    condition_type varchar(64),
    condition_value varchar(4000)
);
CREATE SEQUENCE IF NOT EXISTS pm_file_name_template_id_seq;
CREATE TABLE IF NOT EXISTS pm_file_name_template (
    id bigint PRIMARY KEY,
    template varchar(4000),
    docclassid bigint REFERENCES pm_docclass (id) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_files_id_seq;
CREATE TABLE IF NOT EXISTS pm_files (
    id bigint PRIMARY KEY,
    filename varchar(1024),
    systemfilename varchar(1024),
    path varchar(1024),
    description varchar(1024),
    file_date timestamp,
    size bigint NOT NULL DEFAULT 0,
    uploader varchar(255),
    guid varchar(255),
    compressed boolean NOT NULL DEFAULT false,
    encrypted boolean NOT NULL DEFAULT false,
    cipher_algorithm varchar(255),
    cipher_key bytea,
    onedrive_item_id varchar(255),
    docclassid bigint REFERENCES pm_docclass (id)
);
CREATE TABLE IF NOT EXISTS pm_file_versions (
    fileid bigint PRIMARY KEY REFERENCES pm_files (id) ON DELETE CASCADE,
    parent_fileid bigint REFERENCES pm_files (id),
    newest_fileid bigint REFERENCES pm_files (id),
    version integer NOT NULL DEFAULT 1,
    state varchar(32),
    version_comment varchar(1024),
    checkout_username varchar(255),
    checkout_date timestamp,
    checkin_date timestamp,
    replace_date timestamp
);
CREATE SEQUENCE IF NOT EXISTS pm_links_id_seq;
CREATE TABLE IF NOT EXISTS pm_links (
    id bigint PRIMARY KEY,
    name varchar(255),
    description varchar(1024)
);
CREATE SEQUENCE IF NOT EXISTS pm_link_index_id_seq;
CREATE TABLE IF NOT EXISTS pm_link_index (
    id bigint PRIMARY KEY,
    name varchar(255),
    description varchar(1024),
    type varchar(32),
    index_order bigint,
    linkid bigint REFERENCES pm_links (id) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_link_connection_id_seq;
CREATE TABLE IF NOT EXISTS pm_link_connection (
    id bigint PRIMARY KEY,
    linkid bigint REFERENCES pm_links (id) ON DELETE CASCADE,
    linkindexid bigint REFERENCES pm_link_index (id) ON DELETE CASCADE,
    docclassid bigint REFERENCES pm_docclass (id) ON DELETE CASCADE,
    docclassindexid bigint REFERENCES pm_docclass_index (id) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_translations_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_translations (
    id bigint PRIMARY KEY,
    source varchar(255) NOT NULL,
    locale varchar(64),
    translation_key varchar(1024) NOT NULL,
    value text,
    scope varchar(32)
);
CREATE SEQUENCE IF NOT EXISTS pm_docclass_tr_id_seq;
CREATE TABLE IF NOT EXISTS pm_docclass_tr (
    id bigint PRIMARY KEY,
    locale varchar(64),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_docclass (id) ON DELETE CASCADE,
    translated_field_type varchar(64) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_docclass_index_tr_id_seq;
CREATE TABLE IF NOT EXISTS pm_docclass_index_tr (
    id bigint PRIMARY KEY,
    locale varchar(64),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_docclass_index (id) ON DELETE CASCADE,
    translated_field_type varchar(64) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_link_tr_id_seq;
CREATE TABLE IF NOT EXISTS pm_link_tr (
    id bigint PRIMARY KEY,
    locale varchar(64),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_links (id) ON DELETE CASCADE,
    translated_field_type varchar(64) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_link_index_tr_id_seq;
CREATE TABLE IF NOT EXISTS pm_link_index_tr (
    id bigint PRIMARY KEY,
    locale varchar(64),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_link_index (id) ON DELETE CASCADE,
    translated_field_type varchar(64) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_customfile_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_customfile (
    id bigint PRIMARY KEY,
    physicalfilename varchar(255),
    filename varchar(1024),
    creationdate timestamp
);
CREATE SEQUENCE IF NOT EXISTS pm_elastic_missing_docs_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_elastic_indexing_req (
    id bigint PRIMARY KEY,
    processid varchar(255),
    activityid varchar(255),
    todelete boolean NOT NULL DEFAULT false,
    addedat timestamp,
    indexedat timestamp,
    visibletoqueue boolean NOT NULL DEFAULT false,
    markedaserror boolean NOT NULL DEFAULT false,
    priority integer
);

CREATE SEQUENCE IF NOT EXISTS pm_doc_templates_id_seq;
CREATE TABLE IF NOT EXISTS pm_doc_templates (
    id BIGINT PRIMARY KEY DEFAULT nextval('pm_doc_templates_id_seq'),
    templatename VARCHAR(255),
    templatepath VARCHAR(1000),
    processid VARCHAR(255)
);
CREATE SEQUENCE IF NOT EXISTS pm_process_fields_id_seq;
CREATE TABLE IF NOT EXISTS pm_process_fields (
    id bigint PRIMARY KEY,
    process_def_id varchar(255),
    activity_def_id varchar(255),
    variable_id varchar(255),
    position integer
);
CREATE SEQUENCE IF NOT EXISTS pm_process_header_fields_id_seq;
CREATE TABLE IF NOT EXISTS pm_process_header_fields (
    id bigint PRIMARY KEY,
    process_def_id varchar(255),
    field_type varchar(64),
    position integer
);
-- the indexer's live-indexing flag, which the full reindexing task switches off while it runs and back on after (off by default)
INSERT INTO pm_systemparametercategory (id, categorykey)
    SELECT nextval('pm_systemparametercategory_seq'), 'Elastic'
    WHERE NOT EXISTS (SELECT 1 FROM pm_systemparametercategory WHERE categorykey = 'Elastic');
INSERT INTO pm_systemparameter (id, parameterkey, parametervalue, parametertype, categoryid)
    SELECT nextval('pm_systemparameter_seq'), 'Elastic.Enabled', 'false', 'BOOLEAN', (SELECT id FROM pm_systemparametercategory WHERE categorykey = 'Elastic')
    WHERE NOT EXISTS (SELECT 1 FROM pm_systemparameter WHERE parameterkey = 'Elastic.Enabled');
-- the engine's tables as the indexer's meta queries read them: an activity's process by its object id
ALTER TABLE activities ADD COLUMN IF NOT EXISTS process BIGINT;
UPDATE activities a SET process = p.objectid FROM processes p WHERE a.process IS NULL AND p.id = a.processid;
ALTER TABLE activities ADD COLUMN IF NOT EXISTS performer VARCHAR(255);
ALTER TABLE processes ADD COLUMN IF NOT EXISTS limittime BIGINT;
-- the engine's variable values of processes and activities, and its deadlines, as the indexer reads them
CREATE TABLE IF NOT EXISTS processdata (
    objectid BIGSERIAL PRIMARY KEY,
    process BIGINT,
    variabledefinitionid VARCHAR(255),
    variablevaluevchar VARCHAR(4000),
    variablevaluedbl DOUBLE PRECISION,
    variablevaluelong BIGINT,
    variablevaluedate TIMESTAMP,
    variablevaluebool VARCHAR(5)
);
CREATE TABLE IF NOT EXISTS activitydata (
    objectid BIGSERIAL PRIMARY KEY,
    activity BIGINT,
    variabledefinitionid VARCHAR(255),
    variablevaluevchar VARCHAR(4000),
    variablevaluedbl DOUBLE PRECISION,
    variablevaluelong BIGINT,
    variablevaluedate TIMESTAMP,
    variablevaluebool VARCHAR(5)
);
CREATE TABLE IF NOT EXISTS deadlines (
    objectid BIGSERIAL PRIMARY KEY,
    activity BIGINT,
    exceptionname VARCHAR(255),
    timelimit BIGINT
);
