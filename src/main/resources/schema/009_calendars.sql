-- calendars, calendar sets, events, calendar resources and their shares
CREATE SEQUENCE IF NOT EXISTS pm_calendar_res_group_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_calendar_resource_group (
    id bigint PRIMARY KEY,
    name varchar(255) NOT NULL,
    description varchar(1024),
    parent_resource_group_id bigint REFERENCES pm_calendar_resource_group (id)
);
CREATE SEQUENCE IF NOT EXISTS pm_cal_res_gr_tr_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_cal_res_group_translations (
    id bigint PRIMARY KEY,
    locale varchar(64),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_calendar_resource_group (id) ON DELETE CASCADE,
    translated_field_type varchar(64) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_calendar_resource_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_calendar_resource (
    id bigint PRIMARY KEY,
    name varchar(255) NOT NULL,
    description varchar(1024),
    resource_group_id bigint REFERENCES pm_calendar_resource_group (id),
    allow_overlapping_events varchar(32) NOT NULL,
    inactive boolean NOT NULL DEFAULT false
);
CREATE SEQUENCE IF NOT EXISTS pm_cal_res_tr_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_cal_res_translations (
    id bigint PRIMARY KEY,
    locale varchar(64),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_calendar_resource (id) ON DELETE CASCADE,
    translated_field_type varchar(64) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_user_cal_res_share_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_calendar_resource_share (
    id bigint PRIMARY KEY,
    user_id bigint,
    group_id bigint,
    resource_id bigint REFERENCES pm_calendar_resource (id) ON DELETE CASCADE,
    resource_group_id bigint REFERENCES pm_calendar_resource_group (id) ON DELETE CASCADE
);

CREATE SEQUENCE IF NOT EXISTS pm_user_calendar_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_user_calendar (
    id bigint PRIMARY KEY,
    name varchar(255) NOT NULL,
    owner_id bigint NOT NULL,
    share_link_id varchar(255) UNIQUE,
    color varchar(64)
);
CREATE TABLE IF NOT EXISTS pm_user_calendar_res_group (
    calendar_id bigint NOT NULL REFERENCES pm_user_calendar (id) ON DELETE CASCADE,
    resource_group_id bigint NOT NULL REFERENCES pm_calendar_resource_group (id) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_user_calendar_share_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_user_calendar_share (
    id bigint PRIMARY KEY,
    calendar_id bigint NOT NULL REFERENCES pm_user_calendar (id) ON DELETE CASCADE,
    user_id bigint,
    group_id bigint,
    permission_level varchar(32) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_user_calendar_event_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_user_calendar_event (
    id bigint PRIMARY KEY,
    name varchar(255) NOT NULL,
    description varchar(4000),
    calendar_id bigint REFERENCES pm_user_calendar (id) ON DELETE CASCADE,
    owner_id bigint NOT NULL,
    all_day boolean NOT NULL,
    start_datetime_utc timestamp NOT NULL,
    end_datetime_utc timestamp NOT NULL,
    duration_minutes bigint,
    recurrence_pattern varchar(1024),
    cancelled boolean NOT NULL DEFAULT false,
    time_zone varchar(64)
);
CREATE TABLE IF NOT EXISTS pm_user_cal_event_resource (
    event_id bigint NOT NULL REFERENCES pm_user_calendar_event (id) ON DELETE CASCADE,
    resource_id bigint NOT NULL REFERENCES pm_calendar_resource (id) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_usrcaleventprtcpnt_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_user_cal_event_participant (
    id bigint PRIMARY KEY,
    event_id bigint NOT NULL REFERENCES pm_user_calendar_event (id) ON DELETE CASCADE,
    user_id bigint NOT NULL,
    status varchar(32) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_recur_event_excl_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_recurrence_event_exclusions (
    id bigint PRIMARY KEY,
    start_datetime_utc timestamp NOT NULL,
    end_datetime_utc timestamp NOT NULL,
    all_day boolean NOT NULL,
    event_id bigint NOT NULL REFERENCES pm_user_calendar_event (id) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_def_cal_share_link_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_default_calendar_share_link (
    id bigint PRIMARY KEY,
    user_id bigint NOT NULL,
    share_link_id varchar(255) NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_external_calendars_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_external_calendars (
    id bigint PRIMARY KEY,
    name varchar(255),
    owner_id bigint NOT NULL,
    share_link_id varchar(255) UNIQUE,
    url varchar(2048),
    last_sync_time timestamp,
    color varchar(64),
    sync_interval_minutes integer
);
CREATE SEQUENCE IF NOT EXISTS pm_ext_calendar_event_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_external_calendar_event (
    id bigint PRIMARY KEY,
    name varchar(255),
    description varchar(4000),
    calendar_id bigint NOT NULL REFERENCES pm_external_calendars (id) ON DELETE CASCADE,
    start_datetime_utc timestamp,
    end_datetime_utc timestamp,
    all_day boolean NOT NULL,
    time_zone varchar(64),
    recurrence_pattern varchar(1024)
);
CREATE SEQUENCE IF NOT EXISTS pm_ext_cal_tr_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_ext_cal_translations (
    id bigint PRIMARY KEY,
    locale varchar(64),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_external_calendars (id) ON DELETE CASCADE,
    translated_field_type varchar(64) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_ext_calendar_share_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_external_calendar_share (
    id bigint PRIMARY KEY,
    calendar_id bigint NOT NULL REFERENCES pm_external_calendars (id) ON DELETE CASCADE,
    user_id bigint,
    group_id bigint
);

CREATE SEQUENCE IF NOT EXISTS pm_calendar_set_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_calendar_set (
    id bigint PRIMARY KEY,
    name varchar(255),
    owner_id bigint NOT NULL,
    share_link_id varchar(255)
);
CREATE TABLE IF NOT EXISTS pm_calendar_set_calendars (
    calendar_set_id bigint NOT NULL REFERENCES pm_calendar_set (id) ON DELETE CASCADE,
    id bigint NOT NULL,
    calendar_type varchar(32) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_calendar_set_share_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_calendar_set_share (
    id bigint PRIMARY KEY,
    calendar_set_id bigint NOT NULL REFERENCES pm_calendar_set (id) ON DELETE CASCADE,
    user_id bigint,
    group_id bigint
);

CREATE SEQUENCE IF NOT EXISTS pm_variable_distinguish_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_variable_distinguish (
    variable_distinguish_id bigint PRIMARY KEY,
    color varchar(64),
    variableid varchar(255),
    variableviewtype varchar(32),
    variableformat varchar(32),
    variablevalue2 varchar(1024),
    variablevalue varchar(1024),
    viewid varchar(64),
    backgroundcolor varchar(64),
    icon oid
);

CREATE SEQUENCE IF NOT EXISTS pm_process_calendar_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_process_calendar (
    id bigint PRIMARY KEY,
    name varchar(255) NOT NULL,
    owner_id bigint NOT NULL,
    share_link_id varchar(255) UNIQUE,
    color varchar(64),
    process_def_id varchar(255),
    variable_id_start_datetime varchar(255),
    variable_id_end_datetime varchar(255),
    duration_minutes bigint,
    all_day boolean NOT NULL DEFAULT false,
    name_template varchar(1024),
    name_template_month varchar(1024),
    name_template_week varchar(1024),
    name_template_day varchar(1024),
    description_template varchar(4000),
    allow_workdays boolean NOT NULL DEFAULT true,
    allow_saturdays boolean NOT NULL DEFAULT true,
    allow_holidays boolean NOT NULL DEFAULT true,
    process_create_type varchar(32)
);
CREATE SEQUENCE IF NOT EXISTS pm_proc_cal_criteria_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_process_calendar_criteria (
    id bigint PRIMARY KEY,
    calendar_id bigint NOT NULL REFERENCES pm_process_calendar (id) ON DELETE CASCADE,
    type varchar(32) NOT NULL,
    variable_id varchar(255),
    operator varchar(32) NOT NULL,
    value varchar(1024)
);
CREATE SEQUENCE IF NOT EXISTS pm_proc_calendar_share_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_process_calendar_share (
    id bigint PRIMARY KEY,
    calendar_id bigint NOT NULL REFERENCES pm_process_calendar (id) ON DELETE CASCADE,
    user_id bigint,
    group_id bigint
);
CREATE SEQUENCE IF NOT EXISTS pm_proc_cal_tr_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_proc_cal_translations (
    id bigint PRIMARY KEY,
    locale varchar(64),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_process_calendar (id) ON DELETE CASCADE,
    translated_field_type varchar(64) NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_favourites_set_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_favourites_set (
    id bigint PRIMARY KEY,
    name varchar(255) NOT NULL,
    description varchar(1024),
    user_id bigint NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_favourites_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_favourites (
    id bigint PRIMARY KEY,
    set_id bigint NOT NULL REFERENCES pm_favourites_set (id) ON DELETE CASCADE,
    name varchar(255) NOT NULL,
    type varchar(64) NOT NULL,
    parameter varchar(4000),
    counted boolean NOT NULL DEFAULT false,
    display_name_mode varchar(32),
    position integer NOT NULL,
    newwindow boolean NOT NULL DEFAULT false
);

CREATE SEQUENCE IF NOT EXISTS pm_notifications_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_notifications (
    id bigint PRIMARY KEY,
    sender varchar(255),
    message varchar(4000),
    created timestamp,
    receiver_type varchar(32),
    receiver varchar(255)
);
-- the e-mail notification definitions, their recipients, activities and translations
CREATE SEQUENCE IF NOT EXISTS pm_nt_def_id_seq;
CREATE TABLE IF NOT EXISTS pm_nt_def (
    id bigint PRIMARY KEY,
    name varchar(255),
    subject varchar(1024),
    templatepath varchar(1024),
    conditiontype varchar(64),
    conditionvarname varchar(255),
    conditionval varchar(1024),
    recipientperformer boolean,
    dontsendonweekends boolean,
    dontsendonholidaysanddaysoff boolean
);
CREATE SEQUENCE IF NOT EXISTS pm_nt_recipient_id_seq;
CREATE TABLE IF NOT EXISTS pm_nt_recipient (
    id bigint PRIMARY KEY,
    notificationdefid varchar(64),
    recipienttype varchar(64),
    recipientval varchar(255),
    recipientexcluded varchar(16)
);
CREATE SEQUENCE IF NOT EXISTS pm_nt_procact_id_seq;
CREATE TABLE IF NOT EXISTS pm_nt_procact (
    id bigint PRIMARY KEY,
    notificationdefid varchar(64),
    processdefid varchar(255),
    activitydefid varchar(255)
);
CREATE SEQUENCE IF NOT EXISTS pm_notificationdef_tr_id_seq;
CREATE TABLE IF NOT EXISTS pm_notificationdef_translations (
    id bigint PRIMARY KEY,
    locale varchar(64),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_nt_def (id) ON DELETE CASCADE,
    translated_field_type varchar(64) NOT NULL
);
-- view calendars: the results of a saved search view, and their shares
CREATE SEQUENCE IF NOT EXISTS pm_view_calendar_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_view_calendar (
    id bigint PRIMARY KEY,
    name varchar(255) NOT NULL,
    owner_id bigint NOT NULL,
    share_link_id varchar(255) UNIQUE,
    color varchar(64),
    view_id bigint NOT NULL,
    variable_id_start_datetime varchar(255),
    variable_id_end_datetime varchar(255),
    duration_minutes integer,
    all_day boolean NOT NULL DEFAULT false,
    name_template varchar(1024),
    name_template_month varchar(1024),
    name_template_week varchar(1024),
    name_template_day varchar(1024),
    description_template varchar(4000)
);
CREATE SEQUENCE IF NOT EXISTS pm_view_calendar_share_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_view_calendar_share (
    id bigint PRIMARY KEY,
    calendar_id bigint NOT NULL REFERENCES pm_view_calendar (id) ON DELETE CASCADE,
    user_id bigint,
    group_id bigint
);
-- the reservations of calendar resources made by processes (process_id: the engine's processes.id)
CREATE SEQUENCE IF NOT EXISTS pm_process_cal_res_rsrv_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_process_cal_res_reservation (
    id bigint PRIMARY KEY,
    process_id varchar(255) NOT NULL,
    resource_id bigint NOT NULL,
    all_day boolean NOT NULL,
    start_datetime_utc timestamp NOT NULL,
    end_datetime_utc timestamp NOT NULL,
    name_template varchar(255)
);
