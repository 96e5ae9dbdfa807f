-- Tables of entities that the start maps and no other schema file holds
CREATE SEQUENCE IF NOT EXISTS hibernate_sequence;
CREATE TABLE IF NOT EXISTS documentviewstable (
    id BIGINT PRIMARY KEY,
    document_view_name VARCHAR(255),
    document_view_desc VARCHAR(1024),
    proc_def_id VARCHAR(255),
    task_def_id VARCHAR(255),
    user_id VARCHAR(255),
    doc_class_id BIGINT,
    is_descending BOOLEAN,
    amount INTEGER,
    regex VARCHAR(1024),
    showon INTEGER,
    displaybyoffice365 BOOLEAN,
    displaybygoogledocs BOOLEAN
);
