-- comments
CREATE TABLE IF NOT EXISTS pm_comments (
    id bigserial PRIMARY KEY,
    processid varchar(255),
    activityid varchar(255),
    userid varchar(255),
    comment varchar(4000),
    comment_time bigint
);

-- the saved search views (hibernate/searchviews.hbm.xml)
CREATE TABLE IF NOT EXISTS pm_usersearchviews (
    id bigserial PRIMARY KEY,
    viewname varchar(255),
    viewdescr varchar(1024),
    accesslevel varchar(16),
    source varchar(255),
    username varchar(255),
    "values" text,
    showformonresult varchar(16),
    acceptmanytasks varchar(16),
    acceptfromallpages varchar(16),
    showsearchresultonresult varchar(16),
    iconname varchar(64),
    iconcolor varchar(64),
    searchformmodel text,
    showonlylatestactivitydetails boolean NOT NULL DEFAULT false
);
CREATE TABLE IF NOT EXISTS pm_usersearchviews_tr (
    id bigint PRIMARY KEY,
    locale varchar(16),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_usersearchviews (id) ON DELETE CASCADE,
    translated_field_type varchar(32) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_usersearchviews_tr_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_advancesearchvariables (
    id bigserial PRIMARY KEY,
    viewid varchar(64),
    name varchar(255),
    value text,
    value2 text,
    sorttype varchar(16),
    position varchar(16),
    active varchar(16),
    uppercase varchar(16),
    searchmode varchar(16),
    showfilter varchar(16),
    disablefilter varchar(16)
);
CREATE TABLE IF NOT EXISTS pm_usersearchviews_protection (
    id bigserial PRIMARY KEY,
    viewid bigint REFERENCES pm_usersearchviews (id) ON DELETE CASCADE,
    shareuserid varchar(255),
    isgroup varchar(16),
    permissionlevel varchar(32)
);

-- the grants on files shared to Google Drive (google.drive.domain.GoogleDriveFileGrant)
CREATE SEQUENCE IF NOT EXISTS pm_google_drive_file_grant_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_google_drive_file_grant (
    id bigint PRIMARY KEY,
    fileid bigint NOT NULL,
    email varchar(255) NOT NULL,
    type varchar(16) NOT NULL,
    active boolean NOT NULL,
    CONSTRAINT file_id_user_email_unique UNIQUE (fileid, email)
);

-- the audit entries that the code writes (audit.builder.ManualAuditBuilder; audit.AuditDtoCore reads them)
CREATE TABLE IF NOT EXISTS pm_audit (
    id bigserial PRIMARY KEY,
    userid varchar(255),
    ipaddress varchar(64),
    threadid varchar(255),
    audittype varchar(255) NOT NULL,
    auditstarted bigint,
    auditstopped bigint,
    auditduration bigint,
    auditsuccess boolean,
    auditparams text,
    auditcategory varchar(255)
);

-- the data source declarations and their categories (datasource.dao)
CREATE TABLE IF NOT EXISTS pm_datasource_category (
    id bigserial PRIMARY KEY,
    name varchar(255)
);
CREATE TABLE IF NOT EXISTS pm_datasource_declaration (
    id varchar(255) PRIMARY KEY,
    type varchar(255) NOT NULL,
    name varchar(255),
    description varchar(4000),
    operation varchar(16),
    replacesemicolonschar varchar(16),
    allowcache boolean,
    cacheexpirationdelaysec bigint,
    category_id bigint REFERENCES pm_datasource_category(id),
    parameters text
);

-- the reports (hibernate/reports.hbm.xml) and their translations
CREATE TABLE IF NOT EXISTS pm_reports (
    id bigserial PRIMARY KEY,
    viewid bigint,
    reportname varchar(255),
    reportdescr varchar(1024),
    accesslevel varchar(16),
    username varchar(255),
    showformonresult varchar(16),
    canfilterresult varchar(16),
    reporttype varchar(16),
    reportdefinitionpath varchar(1024)
);
CREATE TABLE IF NOT EXISTS pm_reports_protection (
    id bigserial PRIMARY KEY,
    reportid varchar(64),
    shareuserid varchar(255),
    isgroup varchar(16)
);
CREATE TABLE IF NOT EXISTS pm_reportvariables (
    id bigserial PRIMARY KEY,
    reportid varchar(64),
    name varchar(255),
    viewname varchar(255),
    sorttype varchar(16),
    position varchar(16),
    active varchar(16),
    grouped varchar(16),
    sum varchar(16),
    avg varchar(16),
    min varchar(16),
    max varchar(16),
    count varchar(16)
);
CREATE SEQUENCE IF NOT EXISTS pm_reports_tr_id_seq;
CREATE TABLE IF NOT EXISTS pm_reports_tr (
    id bigint PRIMARY KEY,
    locale varchar(16),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_reports (id) ON DELETE CASCADE,
    translated_field_type varchar(32) NOT NULL
);
