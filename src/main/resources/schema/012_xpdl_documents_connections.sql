-- XPDL documents saved by users, and their shares
CREATE SEQUENCE IF NOT EXISTS pm_xpdl_document_lite_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_xpdl_document_lite (
    id bigint PRIMARY KEY,
    user_id varchar(255),
    created_date timestamp,
    modified_date timestamp,
    process_map_json oid,
    process_name varchar(255)
);
CREATE SEQUENCE IF NOT EXISTS pm_xpdl_document_share_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_xpdl_document_share (
    id bigint PRIMARY KEY,
    xpdl_id bigint REFERENCES pm_xpdl_document_lite (id) ON DELETE CASCADE,
    user_id varchar(255),
    comment_date timestamp,
    comment varchar(4000),
    state varchar(255)
);
-- the plug-ins that the scheduled tasks of components come from
CREATE SEQUENCE IF NOT EXISTS pm_scheduled_task_component_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_scheduled_task_component (
    id bigint PRIMARY KEY,
    scheduled_task_id bigint NOT NULL,
    plugin_id varchar(255)
);
-- the configurations of the data files synchronised into tables
CREATE SEQUENCE IF NOT EXISTS cuf_listconf_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_cuf_listconf (
    id bigint PRIMARY KEY,
    listname varchar(255),
    columns varchar(4000),
    columnstypes varchar(4000),
    tablename varchar(255),
    criteria varchar(4000),
    lastmodification bigint
);
-- the Microsoft Graph sign-in configurations, their refresh tokens, and the OneDrive applications
CREATE TABLE IF NOT EXISTS pm_ms_graph_api_auth (
    id varchar(255) PRIMARY KEY,
    name varchar(255) NOT NULL,
    authentication_method varchar(255) NOT NULL,
    client_id varchar(1024),
    tenant_id varchar(1024),
    user_id varchar(1024),
    client_secret varchar(2048),
    scope varchar(1024),
    is_default boolean NOT NULL,
    is_active boolean NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_ms_graph_refresh_token_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_ms_graph_refresh_token (
    id bigint PRIMARY KEY,
    refresh_token text NOT NULL,
    ms_graph_api_auth_id varchar(255) NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS pm_one_drive_app (
    id varchar(255) PRIMARY KEY,
    name varchar(255) NOT NULL,
    is_default boolean NOT NULL,
    directory_name varchar(1024) NOT NULL
);
-- the Google sign-in configurations and their refresh tokens
CREATE TABLE IF NOT EXISTS pm_google_api_auth (
    id varchar(255) PRIMARY KEY,
    name varchar(255) NOT NULL,
    authentication_method varchar(255) NOT NULL,
    type varchar(255),
    project_id varchar(255),
    private_key_id varchar(255),
    private_key varchar(4000),
    client_email varchar(255),
    client_id varchar(255),
    client_secret varchar(255),
    auth_uri varchar(255),
    token_uri varchar(255),
    auth_provider_x509_cert_url varchar(255),
    client_x509_cert_url varchar(255),
    universe_domain varchar(255),
    drive_id varchar(255),
    is_default boolean NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_google_drive_refresh_token_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_google_drive_refresh_token (
    id bigint PRIMARY KEY,
    refresh_token text NOT NULL,
    google_api_auth_id varchar(255) NOT NULL UNIQUE
);
-- the grants of archive files shared to OneDrive
CREATE SEQUENCE IF NOT EXISTS pm_one_drive_item_grant_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_one_drive_item_grant (
    id bigint PRIMARY KEY,
    fileid bigint NOT NULL,
    email varchar(255) NOT NULL,
    type varchar(16) NOT NULL,
    url varchar(4000),
    requiresignintoview boolean,
    UNIQUE (fileid, email)
);
