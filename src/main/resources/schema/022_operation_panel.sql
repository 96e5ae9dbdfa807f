-- the users' operation panels and their elements (019_talrarex, 010_com; hibernate/operationpanel.hbm.xml)
CREATE SEQUENCE IF NOT EXISTS pm_operation_panel_id_seq;
CREATE TABLE IF NOT EXISTS pm_operation_panel (
    id bigint PRIMARY KEY,
    name varchar(255),
    description varchar(1024),
    username varchar(255)
);
CREATE SEQUENCE IF NOT EXISTS pm_operation_panel_params_id_seq;
CREATE TABLE IF NOT EXISTS pm_operation_panel_params (
    id bigint PRIMARY KEY,
    panelid bigint REFERENCES pm_operation_panel (id) ON DELETE CASCADE,
    name varchar(255),
    type varchar(255),
    params varchar(1024),
    is_count varchar(16),
    position integer
);
