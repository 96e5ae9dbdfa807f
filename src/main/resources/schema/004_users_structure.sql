-- users, groups and the organisational structure
CREATE SEQUENCE IF NOT EXISTS usertable_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS usertable (
    objectid bigint PRIMARY KEY,
    userid varchar(255) NOT NULL UNIQUE,
    passwd varchar(255),
    firstname varchar(255),
    lastname varchar(255),
    email varchar(255),
    number varchar(255),
    language varchar(32),
    active boolean NOT NULL DEFAULT false,
    anonymous boolean NOT NULL DEFAULT false,
    onlyssologin boolean NOT NULL DEFAULT false,
    waitingforpasswordassign boolean NOT NULL DEFAULT false
);
CREATE SEQUENCE IF NOT EXISTS grouptable_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS grouptable (
    objectid bigint PRIMARY KEY,
    groupid varchar(255) NOT NULL UNIQUE,
    description varchar(1024)
);
CREATE TABLE IF NOT EXISTS usergrouptable (
    userid bigint NOT NULL REFERENCES usertable (objectid) ON DELETE CASCADE,
    groupid bigint NOT NULL REFERENCES grouptable (objectid) ON DELETE CASCADE,
    PRIMARY KEY (userid, groupid)
);
CREATE SEQUENCE IF NOT EXISTS pm_organizationalunits_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_organizationalunits (
    id bigint PRIMARY KEY,
    organizationalunitname varchar(255),
    organizationalunitsymbol varchar(255) UNIQUE,
    higherorganizationalunitid bigint REFERENCES pm_organizationalunits (id),
    directorpositionid bigint
);
CREATE SEQUENCE IF NOT EXISTS pm_positions_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_positions (
    id bigint PRIMARY KEY,
    positionname varchar(255),
    positionsymbol varchar(255) UNIQUE,
    userid bigint REFERENCES usertable (objectid) ON DELETE SET NULL,
    organizationalunitid bigint REFERENCES pm_organizationalunits (id),
    higherpositionid bigint REFERENCES pm_positions (id)
);
CREATE SEQUENCE IF NOT EXISTS pm_roles_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_roles (
    id bigint PRIMARY KEY,
    packageid varchar(255),
    processdefid varchar(255),
    roleid varchar(255),
    rolename varchar(255)
);
CREATE TABLE IF NOT EXISTS pm_positionrole (
    positionid bigint NOT NULL REFERENCES pm_positions (id) ON DELETE CASCADE,
    roleid bigint NOT NULL REFERENCES pm_roles (id) ON DELETE CASCADE,
    PRIMARY KEY (positionid, roleid)
);
-- pm_userposition: a view of the positions' users (038_customer_views.sql)
-- security of the logins, and the loggers' levels
CREATE SEQUENCE IF NOT EXISTS pm_blockeduser_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_blockeduser (
    id bigint PRIMARY KEY,
    userid bigint NOT NULL UNIQUE REFERENCES usertable (objectid) ON DELETE CASCADE,
    blockedtime timestamp NOT NULL,
    blockedbyadmin boolean NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_failedloggingregister_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_failedloggingregister (
    id bigint PRIMARY KEY,
    userid bigint NOT NULL REFERENCES usertable (objectid) ON DELETE CASCADE,
    attemptdate timestamp NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_userpasswordhistory_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_userpasswordhistory (
    id bigint PRIMARY KEY,
    userid bigint NOT NULL REFERENCES usertable (objectid) ON DELETE CASCADE,
    rememberedpassword varchar(255) NOT NULL,
    created timestamp NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_logger_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_logger_config (
    id bigint PRIMARY KEY,
    name varchar(255),
    loggerlevel varchar(32)
);
-- system parameters
CREATE SEQUENCE IF NOT EXISTS pm_systemparametercategory_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_systemparametercategory (
    id bigint PRIMARY KEY,
    categorykey varchar(255) NOT NULL UNIQUE
);
CREATE SEQUENCE IF NOT EXISTS pm_systemparameter_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_systemparameter (
    id bigint PRIMARY KEY,
    parameterkey varchar(255) NOT NULL UNIQUE,
    parametervalue varchar(4000),
    parametertype varchar(32) NOT NULL,
    categoryid bigint REFERENCES pm_systemparametercategory (id),
    hidden boolean NOT NULL DEFAULT false,
    removable boolean NOT NULL DEFAULT false,
    waitingforrestart boolean NOT NULL DEFAULT false
);
CREATE SEQUENCE IF NOT EXISTS pm_systemparametercombovalue_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_systemparametercombovalue (
    id bigint PRIMARY KEY,
    parameterid bigint NOT NULL REFERENCES pm_systemparameter (id) ON DELETE CASCADE,
    combovalue varchar(255)
);
-- connected applications and the planned runs of scheduled tasks
CREATE TABLE IF NOT EXISTS pm_plus_proxy_app (
    id varchar(255) PRIMARY KEY,
    name varchar(255) NOT NULL,
    is_default boolean NOT NULL,
    url varchar(1024),
    api_key varchar(2048) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_scheduled_tasks_executions_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_scheduled_tasks_executions (
    id bigint PRIMARY KEY,
    scheduled_task_id bigint NOT NULL,
    planned_execution_time_utc timestamp NOT NULL
);
-- the users' settings
CREATE SEQUENCE IF NOT EXISTS pm_userdata_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_userdata (
    id bigint PRIMARY KEY,
    userid bigint NOT NULL REFERENCES usertable (objectid) ON DELETE CASCADE,
    fieldname varchar(255),
    fieldvalue varchar(4000)
);
CREATE SEQUENCE IF NOT EXISTS pm_default_userdata_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_default_userdata (
    id bigint PRIMARY KEY,
    fieldname varchar(255),
    fieldvalue varchar(4000)
);
-- directory domains
CREATE SEQUENCE IF NOT EXISTS pm_domain_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_domain (
    id bigint PRIMARY KEY,
    domainname varchar(255) UNIQUE,
    domainserveradres varchar(255),
    domainserverport bigint,
    domainuser varchar(255),
    domainuserpassword varchar(1024),
    domainbasesearch varchar(1024),
    usernametemplate varchar(255),
    usernamemapping varchar(255),
    firstnamemapping varchar(255),
    lastnamemapping varchar(255),
    emailmapping varchar(255),
    membermapping varchar(255),
    memberofmapping varchar(255),
    numbermapping varchar(255),
    ldapoverssl boolean,
    starttls boolean
);
-- substitutions
CREATE SEQUENCE IF NOT EXISTS pm_substitution_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_substitution (
    id bigint PRIMARY KEY,
    substitutedid bigint NOT NULL REFERENCES usertable (objectid) ON DELETE CASCADE,
    substituteid bigint NOT NULL REFERENCES usertable (objectid) ON DELETE CASCADE,
    roleid bigint REFERENCES pm_roles (id) ON DELETE CASCADE,
    processdefid varchar(255),
    lstartdate bigint NOT NULL,
    lfinishdate bigint
);
-- the loaded licence
CREATE SEQUENCE IF NOT EXISTS pm_license_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_license (
    id bigint PRIMARY KEY,
    content bytea,
    dates bytea
);
-- password policy profiles
CREATE SEQUENCE IF NOT EXISTS pm_usrpswdpolicyprof_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_userpasswordpolicyprofile (
    id bigint PRIMARY KEY,
    profilekey varchar(255) NOT NULL,
    changepasswordtime bigint,
    minpasswordlength bigint NOT NULL,
    maxpasswordlength bigint NOT NULL,
    requirevariablelettersize boolean NOT NULL,
    requirenumbers boolean NOT NULL,
    requirespecialcharacters boolean NOT NULL,
    numrememberedpasswords bigint,
    blockafterloginattempts bigint,
    unblockafter bigint,
    sendunblockingemail boolean NOT NULL,
    priority bigint NOT NULL,
    forcepasschange boolean NOT NULL,
    allowuniversalpasswordlogin boolean NOT NULL DEFAULT true,
    checkpasswordagainstdictionary boolean NOT NULL DEFAULT false
);
CREATE SEQUENCE IF NOT EXISTS pm_userpasswpolprof_tr_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_userpasswordpolicyprof_tr (
    id bigint PRIMARY KEY,
    locale varchar(32),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_userpasswordpolicyprofile (id) ON DELETE CASCADE,
    translated_field_type varchar(64) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_userpswdprofileassign_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_userpswdprofileassign (
    id bigint PRIMARY KEY,
    userprofileid bigint NOT NULL REFERENCES pm_userpasswordpolicyprofile (id) ON DELETE CASCADE,
    groupid bigint NOT NULL REFERENCES grouptable (objectid) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_defpswdprofeassign_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_defaultpswdprofileassign (
    id bigint PRIMARY KEY,
    defaultprofile varchar(64) NOT NULL,
    groupid bigint NOT NULL REFERENCES grouptable (objectid) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_globpswdprof_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_globalpasswordpolicyprofile (
    id bigint PRIMARY KEY,
    userprofileid bigint REFERENCES pm_userpasswordpolicyprofile (id) ON DELETE CASCADE,
    defaultprofile varchar(64)
);
-- passwords open to a dictionary attack
CREATE TABLE IF NOT EXISTS pm_dictionarypassword (
    password varchar(255) PRIMARY KEY
);
-- the users' avatars
CREATE SEQUENCE IF NOT EXISTS pm_useravatar_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_useravatar (
    id bigint PRIMARY KEY,
    userid bigint NOT NULL REFERENCES usertable (objectid) ON DELETE CASCADE,
    mini boolean NOT NULL,
    backgroundcolor varchar(64),
    avatar bytea,
    generatedavatar bytea
);
-- system messages
CREATE SEQUENCE IF NOT EXISTS pm_system_message_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_system_message (
    id bigint PRIMARY KEY,
    message varchar(4000),
    messagetype varchar(32),
    startdate timestamp,
    finishdate timestamp,
    enabled boolean NOT NULL DEFAULT false,
    afterlogin boolean NOT NULL DEFAULT false
);
CREATE TABLE IF NOT EXISTS pm_system_message_group (
    messageid bigint NOT NULL REFERENCES pm_system_message (id) ON DELETE CASCADE,
    groupid bigint NOT NULL REFERENCES grouptable (objectid) ON DELETE CASCADE,
    PRIMARY KEY (messageid, groupid)
);
CREATE SEQUENCE IF NOT EXISTS pm_system_message_read_history_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_system_message_read_history (
    id bigint PRIMARY KEY,
    messageid bigint NOT NULL REFERENCES pm_system_message (id) ON DELETE CASCADE,
    username varchar(255),
    readdate timestamp
);
-- the redirections of inactive users' activities
CREATE SEQUENCE IF NOT EXISTS pm_activityredirection_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_activityredirection (
    id bigint PRIMARY KEY,
    username varchar(255) NOT NULL,
    targetuserid bigint REFERENCES usertable (objectid) ON DELETE CASCADE,
    processdefid varchar(255),
    activitydefid varchar(255)
);
-- the scheduled tasks, their parameters, categories, notifications and history
CREATE SEQUENCE IF NOT EXISTS pm_scheduled_tasks_cat_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_scheduled_tasks_cat (
    id bigint PRIMARY KEY,
    name varchar(255)
);
CREATE SEQUENCE IF NOT EXISTS scheduledtaskstable_seq;
CREATE TABLE IF NOT EXISTS scheduledtaskstable (
    id bigint PRIMARY KEY,
    name varchar(255),
    description varchar(4000),
    is_active boolean,
    is_processing boolean,
    savehistory boolean,
    class_name varchar(1024),
    method_name varchar(255),
    first_run timestamp,
    next_run timestamp,
    last_run timestamp,
    startinghour integer,
    endinghour integer,
    maxworkingminutes bigint,
    run_once boolean,
    periodvalue bigint,
    periodunit varchar(32),
    planmode varchar(32),
    daysfrommonthend integer,
    targethour integer,
    targetminute integer,
    category_id bigint REFERENCES pm_scheduled_tasks_cat (id) ON DELETE SET NULL
);
CREATE SEQUENCE IF NOT EXISTS scheduledtasksparameterstable_seq;
CREATE TABLE IF NOT EXISTS scheduledtasksparameterstable (
    id bigint PRIMARY KEY,
    scheduled_task bigint REFERENCES scheduledtaskstable (id) ON DELETE CASCADE,
    parameter_type varchar(255),
    parameter_value text,
    parameter_position integer
);
CREATE SEQUENCE IF NOT EXISTS pm_st_user_notif_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_st_user_notif (
    id bigint PRIMARY KEY,
    task_id bigint REFERENCES scheduledtaskstable (id) ON DELETE CASCADE,
    user_id bigint REFERENCES usertable (objectid) ON DELETE CASCADE
);
CREATE SEQUENCE IF NOT EXISTS pm_st_email_notif_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_st_email_notif (
    id bigint PRIMARY KEY,
    task_id bigint REFERENCES scheduledtaskstable (id) ON DELETE CASCADE,
    email varchar(255)
);
CREATE SEQUENCE IF NOT EXISTS pm_scheduled_task_history_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_scheduled_task_history (
    id bigint PRIMARY KEY,
    task_id bigint REFERENCES scheduledtaskstable (id) ON DELETE CASCADE,
    startdate timestamp,
    finishdate timestamp,
    success boolean NOT NULL DEFAULT false,
    result text
);
CREATE SEQUENCE IF NOT EXISTS pm_scheduledtaskscat_tr_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_scheduled_tasks_cat_tr (
    id bigint PRIMARY KEY,
    locale varchar(32),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_scheduled_tasks_cat (id) ON DELETE CASCADE,
    translated_field_type varchar(255) NOT NULL
);
-- the configurations of basic authentication, of the proxy application's keys, and of the mail servers with their OAuth 2 clients
CREATE TABLE IF NOT EXISTS pm_basic_auth_config (
    id varchar(255) PRIMARY KEY
);
CREATE SEQUENCE IF NOT EXISTS pm_oauth2_client_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_oauth2_client (
    id bigint PRIMARY KEY,
    name varchar(255),
    authenticationmethod varchar(32),
    clientid varchar(1024),
    clientsecret varchar(2048),
    tokenurl varchar(2048),
    scope varchar(2048),
    pkce boolean NOT NULL DEFAULT false
);
CREATE SEQUENCE IF NOT EXISTS pm_oauth2_connection_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_oauth2_connection (
    id bigint PRIMARY KEY,
    clientid bigint REFERENCES pm_oauth2_client (id) ON DELETE CASCADE,
    accesstoken text,
    refreshtoken text,
    expires bigint,
    scope varchar(2048)
);
CREATE SEQUENCE IF NOT EXISTS pm_email_configuration_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_email_configuration (
    id bigint PRIMARY KEY,
    name varchar(255),
    email varchar(255),
    smtpmailserver varchar(255),
    smtpportnumber integer,
    smtpuser varchar(255),
    smtppassword varchar(2048),
    emailauthenticationmethod varchar(32),
    oauth2connection_id bigint REFERENCES pm_oauth2_connection (id) ON DELETE SET NULL,
    defaultconfiguration boolean
);
-- the result files of the scheduled tasks' runs
CREATE SEQUENCE IF NOT EXISTS pm_st_result_file_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_st_result_file (
    id bigint PRIMARY KEY,
    history_id bigint REFERENCES pm_scheduled_task_history (id) ON DELETE CASCADE,
    file_id bigint
);
-- the users' delegations (UserDelegationsTable), which a user's deactivation removes
CREATE SEQUENCE IF NOT EXISTS pm_user_delegations_seq;
CREATE TABLE IF NOT EXISTS pm_user_delegations (
    id bigint PRIMARY KEY,
    sprocesid varchar(255),
    sparticipantid varchar(255),
    suser varchar(255),
    sdelegateduser varchar(255),
    lstartdate bigint,
    lfinishdate bigint,
    isactive varchar(16),
    parentid bigint
);
-- the shares of reports and calendars (hibernate/shares.hbm.xml), which a user's deactivation removes
CREATE SEQUENCE IF NOT EXISTS talrarex_reports_shares_id_seq;
CREATE TABLE IF NOT EXISTS talrarex_reports_shares (
    id bigint PRIMARY KEY,
    reportid varchar(255),
    shareuserid varchar(255),
    isgroup varchar(16)
);
CREATE SEQUENCE IF NOT EXISTS pm_calendar_shares_id_seq;
CREATE TABLE IF NOT EXISTS pm_calendar_shares (
    id bigint PRIMARY KEY,
    ownerid varchar(255),
    shareuserid varchar(255),
    isgroup varchar(16)
);
