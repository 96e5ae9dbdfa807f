-- dashboards, their gadgets, shares and translations, the default dashboards and the most used places
CREATE SEQUENCE IF NOT EXISTS pm_dashboard_id INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_dashboard (
    id bigint PRIMARY KEY,
    owner_id bigint NOT NULL,
    name varchar(100) NOT NULL,
    description varchar(255),
    created timestamp NOT NULL,
    abbreviation varchar(255),
    color varchar(255) NOT NULL,
    UNIQUE (owner_id, name)
);
CREATE SEQUENCE IF NOT EXISTS pm_dashboard_tr_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_dashboard_translations (
    id bigint PRIMARY KEY,
    locale varchar(255),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_dashboard (id) ON DELETE CASCADE,
    translated_field_type varchar(255) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_dashboard_gadget_id INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_dashboard_gadget (
    id bigint PRIMARY KEY,
    dashboard_id bigint NOT NULL REFERENCES pm_dashboard (id) ON DELETE CASCADE,
    gadget_key varchar(255) NOT NULL,
    positiony integer NOT NULL DEFAULT 0,
    width integer,
    height integer,
    positionx integer,
    collapsed boolean NOT NULL DEFAULT false,
    fitheight boolean NOT NULL DEFAULT false
);
CREATE SEQUENCE IF NOT EXISTS pm_dashboard_gadgetprop_id INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_dashboard_gadgetprop (
    id bigint PRIMARY KEY,
    gadget_id bigint NOT NULL REFERENCES pm_dashboard_gadget (id) ON DELETE CASCADE,
    name varchar(100) NOT NULL,
    value varchar(4000)
);
CREATE SEQUENCE IF NOT EXISTS pm_dashboard_share_id INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_dashboard_share (
    id bigint PRIMARY KEY,
    share_type varchar(10) NOT NULL,
    dashboard_id bigint NOT NULL REFERENCES pm_dashboard (id) ON DELETE CASCADE,
    user_id bigint,
    group_id bigint
);
CREATE SEQUENCE IF NOT EXISTS pm_dashboard_default_id INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_dashboard_default (
    id bigint PRIMARY KEY,
    user_id bigint,
    group_id bigint,
    dashboard_id bigint REFERENCES pm_dashboard (id) ON DELETE CASCADE,
    system_dashboard_id varchar(255)
);
CREATE SEQUENCE IF NOT EXISTS pm_dashboard_sysgadgetprop_id INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_dashboard_systemgadgetprop (
    id bigint PRIMARY KEY,
    user_id bigint NOT NULL,
    system_gadget_id varchar(255) NOT NULL,
    name varchar(100),
    value varchar(4000)
);
CREATE SEQUENCE IF NOT EXISTS pm_most_used_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_most_used (
    id bigint PRIMARY KEY,
    userid varchar(255),
    type varchar(255),
    param varchar(255),
    count bigint,
    CONSTRAINT unique_most_used UNIQUE (userid, type, param)
);
CREATE SEQUENCE IF NOT EXISTS pm_most_used_banned_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_most_used_banned (
    id bigint PRIMARY KEY,
    userid varchar(255),
    type varchar(255),
    param varchar(255),
    CONSTRAINT unique_most_used_banned UNIQUE (userid, type, param)
);
-- the attributes of a directory domain's users and groups, which the configuration import carries over
ALTER TABLE pm_domain ADD COLUMN IF NOT EXISTS userattributemapping varchar(255), ADD COLUMN IF NOT EXISTS groupattributemapping varchar(255);
