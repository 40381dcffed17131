-- The application's own tables on PostgreSQL. Every statement may run again on a current schema.

CREATE TABLE IF NOT EXISTS pm_calendar_share (
    id bigserial PRIMARY KEY,
    ownerid varchar(255) NOT NULL,
    shareuserid varchar(255) NOT NULL,
    isgroup varchar(5) NOT NULL
);

-- Virtual tables (user-defined tables with typed columns, edited in a grid)
CREATE TABLE IF NOT EXISTS pm_vt_type (
    id varchar(255) PRIMARY KEY,
    name varchar(255),
    description text
);

CREATE TABLE IF NOT EXISTS pm_vt_table (
    id varchar(255) PRIMARY KEY,
    name varchar(255),
    description text,
    createdby varchar(255),
    rows integer NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS pm_vt_column (
    tableid varchar(255) NOT NULL REFERENCES pm_vt_table (id),
    id varchar(255) NOT NULL,
    name varchar(255),
    description text,
    modified timestamp,
    typeid varchar(255) NOT NULL REFERENCES pm_vt_type (id),
    PRIMARY KEY (tableid, id)
);

CREATE TABLE IF NOT EXISTS pm_vt_value (
    tableid varchar(255) NOT NULL,
    columnid varchar(255) NOT NULL,
    rowid integer NOT NULL,
    cellvalue text,
    userid varchar(255),
    modified timestamp,
    PRIMARY KEY (tableid, columnid, rowid),
    FOREIGN KEY (tableid, columnid) REFERENCES pm_vt_column (tableid, id)
);

-- the type of new columns added in the grid (ObslugaZmianKolumny)
INSERT INTO pm_vt_type (id, name, description) VALUES ('java.lang.String', 'String', 'Text') ON CONFLICT DO NOTHING;

-- System parameters and their categories
CREATE TABLE IF NOT EXISTS pm_category (
    id bigserial PRIMARY KEY,
    type varchar(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_system_parameter (
    id bigserial PRIMARY KEY,
    parameter_key varchar(255) NOT NULL UNIQUE,
    parameter_value text,
    category_id bigint REFERENCES pm_category (id)
);

-- Texts, calendar sharing, LDAP domains
CREATE TABLE IF NOT EXISTS pm_domain (
    id bigserial PRIMARY KEY,
    domainname varchar(255) NOT NULL,
    domainserveradres varchar(255),
    domainserverport bigint,
    domainuser varchar(255),
    domainuserpassword varchar(1024),
    domainbasesearch varchar(1024),
    usernametemplate varchar(255),
    domainspnego varchar(255),
    usernamemapping varchar(255),
    firstnamemapping varchar(255),
    lastnamemapping varchar(255),
    emailmapping varchar(255),
    membermapping varchar(255),
    memberofmapping varchar(255),
    userattributemapping varchar(255),
    groupattributemapping varchar(255),
    numbermapping varchar(255),
    ldapoverssl boolean,
    starttls boolean
);

-- Users, organisational structure, user settings, substitutions. Users and groups are the engine's own
-- rows (usertable, grouptable, usergrouptable, as the engine creates them), with the user columns the application adds.
CREATE SEQUENCE IF NOT EXISTS shark_oid_seq;

CREATE TABLE IF NOT EXISTS usertable (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    userid varchar(100) NOT NULL UNIQUE,
    firstname varchar(100),
    lastname varchar(100),
    email varchar(254)
);

ALTER TABLE usertable ADD COLUMN IF NOT EXISTS number varchar(100);
ALTER TABLE usertable ADD COLUMN IF NOT EXISTS active boolean NOT NULL DEFAULT true;

CREATE TABLE IF NOT EXISTS grouptable (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    groupid varchar(100) NOT NULL UNIQUE,
    description varchar(254)
);

CREATE TABLE IF NOT EXISTS usergrouptable (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    userid numeric(19,0) NOT NULL,
    groupid numeric(19,0) NOT NULL,
    UNIQUE (userid, groupid)
);

CREATE TABLE IF NOT EXISTS pm_user_setting (
    user_id numeric(19,0) NOT NULL REFERENCES usertable (oid) ON DELETE CASCADE,
    name varchar(255) NOT NULL,
    value varchar(4000),
    PRIMARY KEY (user_id, name)
);

CREATE TABLE IF NOT EXISTS pm_organizationalunits (
    id bigserial PRIMARY KEY,
    organizationalunitsymbol varchar(255) NOT NULL UNIQUE,
    organizationalunitname varchar(255) NOT NULL,
    parent_id bigint REFERENCES pm_organizationalunits (id)
);

CREATE TABLE IF NOT EXISTS pm_role (
    id bigserial PRIMARY KEY,
    roleid varchar(255) NOT NULL,
    rolename varchar(255),
    packageid varchar(255) NOT NULL,
    processdefid varchar(255) NOT NULL,
    UNIQUE (packageid, processdefid, roleid)
);

CREATE TABLE IF NOT EXISTS pm_positions (
    id bigserial PRIMARY KEY,
    positionsymbol varchar(255) NOT NULL UNIQUE,
    positionname varchar(255) NOT NULL,
    user_id numeric(19,0) REFERENCES usertable (oid),
    higherpositionid bigint REFERENCES pm_positions (id),
    organizationalunitid bigint REFERENCES pm_organizationalunits (id)
);

CREATE TABLE IF NOT EXISTS pm_position_role (
    position_id bigint NOT NULL REFERENCES pm_positions (id) ON DELETE CASCADE,
    role_id bigint NOT NULL REFERENCES pm_role (id),
    PRIMARY KEY (position_id, role_id)
);

-- substitute and substituted hold user names; dates are milliseconds since the epoch, no finish date means open-ended
CREATE TABLE IF NOT EXISTS pm_substitution (
    id bigserial PRIMARY KEY,
    substitute varchar(100) NOT NULL,
    substituted varchar(100) NOT NULL,
    processdefid varchar(255),
    role_id bigint REFERENCES pm_role (id),
    startdate bigint NOT NULL,
    finishdate bigint
);

-- tasks handed from one user (userid) to another (delegateduserid)
CREATE TABLE IF NOT EXISTS pm_delegated_activities (
    id bigserial PRIMARY KEY,
    activityid varchar(100) NOT NULL,
    userid varchar(100) NOT NULL,
    delegateduserid varchar(100) NOT NULL
);

-- Audit, rights, custom translations
CREATE TABLE IF NOT EXISTS pm_audit (
    id bigserial PRIMARY KEY,
    type varchar(100) NOT NULL,
    username varchar(255),
    started timestamp NOT NULL,
    stopped timestamp NOT NULL,
    success boolean NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_audit_param (
    audit_id bigint NOT NULL REFERENCES pm_audit (id) ON DELETE CASCADE,
    name varchar(255) NOT NULL,
    value text,
    PRIMARY KEY (audit_id, name)
);

-- resource_id is a user name, or a group id when is_group is set
CREATE TABLE IF NOT EXISTS pm_right (
    id bigserial PRIMARY KEY,
    resource_id varchar(255) NOT NULL,
    is_group boolean NOT NULL,
    right_name varchar(1024) NOT NULL
);

CREATE INDEX IF NOT EXISTS pm_right_resource ON pm_right (resource_id, is_group);

CREATE TABLE IF NOT EXISTS pm_custom_translation (
    id bigserial PRIMARY KEY,
    translation_key varchar(1024) NOT NULL,
    locale varchar(20) NOT NULL,
    translation_value text,
    UNIQUE (translation_key, locale)
);

-- Notification definitions, their bindings and recipients, pending notifications, e-mail subscriptions
-- conditiontype: create, start, end or deadline; conditionval: a number of days
CREATE TABLE IF NOT EXISTS pm_notification_def (
    id bigserial PRIMARY KEY,
    name varchar(255),
    conditiontype varchar(20),
    conditionval varchar(255),
    subject varchar(1024),
    templatepath varchar(1024),
    recipientperformer boolean,
    dontsendonweekends boolean,
    dontsendonholidaysanddaysoff boolean
);

-- activitydefid null or empty: the notification is of the process itself
CREATE TABLE IF NOT EXISTS pm_notification_proc_act (
    id bigserial PRIMARY KEY,
    notificationdefid bigint NOT NULL REFERENCES pm_notification_def (id),
    processdefid varchar(255) NOT NULL,
    activitydefid varchar(255)
);

-- recipientexcluded: 'true' or 'false'
CREATE TABLE IF NOT EXISTS pm_notification_recipient (
    id bigserial PRIMARY KEY,
    notificationdefid bigint NOT NULL REFERENCES pm_notification_def (id),
    recipienttype varchar(50) NOT NULL,
    recipientval varchar(255),
    recipientexcluded varchar(5)
);

-- activityid empty: a process-level notification; recipientuserids: user names joined with ';'
CREATE TABLE IF NOT EXISTS pm_notifications (
    id bigserial PRIMARY KEY,
    notificationdefid bigint NOT NULL REFERENCES pm_notification_def (id),
    processid varchar(100) NOT NULL,
    activityid varchar(100),
    recipientuserids text
);

-- susername: a user, a group or '*'; staskname empty: the process itself
CREATE TABLE IF NOT EXISTS pm_email_notification (
    id bigserial PRIMARY KEY,
    sprocesstypename varchar(255) NOT NULL,
    staskname varchar(255) NOT NULL,
    susername varchar(255) NOT NULL,
    snotificationtype varchar(20) NOT NULL
);

-- E-mail accounts, their OAuth 2 connections, in-app notices
CREATE TABLE IF NOT EXISTS pm_oauth2_connection (
    id bigserial PRIMARY KEY,
    token_endpoint varchar(2048),
    client_id varchar(255),
    client_secret text,
    refresh_token text,
    access_token text,
    access_token_expiration timestamp
);

-- times in milliseconds; send_copy_recipients separated by semicolons
CREATE TABLE IF NOT EXISTS pm_email_configuration (
    id bigserial PRIMARY KEY,
    name varchar(255),
    is_default boolean NOT NULL DEFAULT false,
    email varchar(255) NOT NULL,
    source_address varchar(255),
    mail_user varchar(255),
    mail_server varchar(255),
    smtp_mail_server varchar(255),
    smtp_port integer NOT NULL,
    smtp_user varchar(255),
    user_password text,
    authentication_method varchar(20) NOT NULL DEFAULT 'NONE',
    oauth2_connection_id bigint REFERENCES pm_oauth2_connection (id),
    use_ssl boolean NOT NULL DEFAULT false,
    use_starttls boolean NOT NULL DEFAULT false,
    debug boolean NOT NULL DEFAULT false,
    timeout integer,
    send_copy boolean NOT NULL DEFAULT false,
    send_copy_recipients text,
    send_copy_recipients_type varchar(20),
    buffered_sender boolean NOT NULL DEFAULT false,
    period bigint NOT NULL DEFAULT 60000,
    max_attempts integer NOT NULL DEFAULT 3,
    try_after bigint NOT NULL DEFAULT 60000
);

-- at most one default account
CREATE UNIQUE INDEX IF NOT EXISTS pm_email_configuration_default ON pm_email_configuration (is_default) WHERE is_default;

-- receiver is a user name for receiver_type USER
CREATE TABLE IF NOT EXISTS pm_notification (
    id bigserial PRIMARY KEY,
    sender varchar(255),
    message text,
    failure boolean NOT NULL,
    receiver_type varchar(20) NOT NULL,
    receiver varchar(255) NOT NULL,
    created timestamp NOT NULL
);

CREATE INDEX IF NOT EXISTS pm_notification_receiver ON pm_notification (receiver_type, receiver);

-- Workflow engine facade: processing status of tasks (status_type 1 processing, 2 failed)
CREATE TABLE IF NOT EXISTS pm_activity_status (
    id bigserial PRIMARY KEY,
    process_id varchar(100) NOT NULL,
    activity_id varchar(100) NOT NULL,
    status_type integer NOT NULL,
    status_is_newest boolean NOT NULL
);

-- Advanced process search and operation panel
CREATE TABLE IF NOT EXISTS pm_advancesearchvariable (
    id bigserial PRIMARY KEY,
    viewid bigint NOT NULL,
    name varchar(255) NOT NULL,
    viewname varchar(255),
    value varchar(4000),
    value2 varchar(4000),
    active varchar(10),
    uppercase varchar(10),
    sorttype varchar(10),
    position varchar(10)
);

CREATE INDEX IF NOT EXISTS pm_advancesearchvariable_viewid ON pm_advancesearchvariable (viewid);

CREATE TABLE IF NOT EXISTS pm_processtypes (
    id bigserial PRIMARY KEY,
    sprocesstypename varchar(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS pm_operation_panel (
    id bigserial PRIMARY KEY,
    name varchar(255),
    description varchar(1024),
    user_id varchar(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_operation_panel_parameters (
    id bigserial PRIMARY KEY,
    operation_panel_id bigint NOT NULL REFERENCES pm_operation_panel (id),
    name varchar(255),
    type varchar(50) NOT NULL,
    params varchar(255),
    is_count boolean,
    position bigint
);

CREATE INDEX IF NOT EXISTS pm_operation_panel_parameters_panel ON pm_operation_panel_parameters (operation_panel_id);

-- Reports and saved views. Flags are 'on' when set; isgroup 'true' for a share with a group;
-- report variables name their report by its id as text (reportid).
CREATE TABLE IF NOT EXISTS pm_user_search_view (
    id bigserial PRIMARY KEY,
    viewname varchar(255),
    viewdescr text,
    accesslevel varchar(20),
    source varchar(255),
    username varchar(255),
    viewvalues text
);

CREATE TABLE IF NOT EXISTS pm_user_search_view_protection (
    id bigserial PRIMARY KEY,
    viewid bigint NOT NULL,
    shareuserid varchar(255) NOT NULL,
    isgroup varchar(5)
);

-- reporttype: sql, view or jasper; accesslevel: private or public
CREATE TABLE IF NOT EXISTS pm_reports (
    id bigserial PRIMARY KEY,
    viewid bigint,
    reportname varchar(255),
    reportdescr text,
    accesslevel varchar(20),
    username varchar(255),
    showformonresult varchar(5),
    canfilterresult varchar(5),
    reporttype varchar(20),
    reportdefinitionpath varchar(1024)
);

CREATE TABLE IF NOT EXISTS pm_reports_protection (
    id bigserial PRIMARY KEY,
    reportid varchar(255) NOT NULL,
    shareuserid varchar(255) NOT NULL,
    isgroup varchar(5)
);

-- locale: a language tag; translated_field_type: NAME or DESCRIPTION
CREATE TABLE IF NOT EXISTS pm_reports_translations (
    id bigserial PRIMARY KEY,
    locale varchar(35),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_reports (id) ON DELETE CASCADE,
    translated_field_type varchar(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_report_variable (
    id bigserial PRIMARY KEY,
    reportid varchar(255) NOT NULL,
    name varchar(255),
    viewname varchar(255),
    sorttype varchar(10),
    position varchar(10),
    active varchar(5),
    grouped varchar(5),
    sum varchar(5),
    avg varchar(5),
    min varchar(5),
    max varchar(5),
    count varchar(5)
);

CREATE TABLE IF NOT EXISTS pm_report_list_variable_value (
    id bigserial PRIMARY KEY,
    variableid bigint NOT NULL,
    value varchar(1024)
);

-- Values of a task's dynamic table (variable set) while the task is open
CREATE TABLE IF NOT EXISTS pm_variableset (
    id bigserial PRIMARY KEY,
    processid varchar(100) NOT NULL,
    activityid varchar(100) NOT NULL,
    variableid varchar(100) NOT NULL,
    value text,
    UNIQUE (processid, activityid, variableid)
);

-- Workflow services: named settings of process definitions (task_type_name '' for the process itself)
CREATE TABLE IF NOT EXISTS pm_process_data (
    id bigserial PRIMARY KEY,
    process_type_name varchar(100) NOT NULL,
    task_type_name varchar(100) NOT NULL,
    field_name varchar(255) NOT NULL,
    field_value text,
    UNIQUE (process_type_name, task_type_name, field_name)
);

-- Document archive: classes, their indexes, actions, templates, protections, files, devices, links, comments
CREATE TABLE IF NOT EXISTS pm_devices (
    id bigserial PRIMARY KEY,
    name varchar(255),
    devicepath varchar(1024) NOT NULL
);

-- each class keeps its documents in pm_idx000<id> (made by DBManagement through NativeDatabase)
CREATE TABLE IF NOT EXISTS pm_docclasses (
    id bigserial PRIMARY KEY,
    docclassname varchar(255) NOT NULL,
    docclassdescription varchar(1024),
    docclassdirectoryid bigint,
    docclassorderid bigint,
    docclassindexpath varchar(1024),
    cipheralgorithm varchar(64),
    keylength bigint,
    deviceid bigint REFERENCES pm_devices (id)
);

-- indextype: string, list, integer, float, date, dateTime or boolean
CREATE TABLE IF NOT EXISTS pm_indextable (
    id bigserial PRIMARY KEY,
    indexname varchar(255) NOT NULL,
    indextype varchar(20) NOT NULL,
    indexorderid bigint,
    docclassid bigint NOT NULL REFERENCES pm_docclasses (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS pm_displayed_index (
    id bigserial PRIMARY KEY,
    indexid bigint NOT NULL REFERENCES pm_indextable (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS pm_docclass_index_translations (
    id bigserial PRIMARY KEY,
    locale varchar(35),
    value varchar(1024),
    translated_entity_id bigint REFERENCES pm_indextable (id) ON DELETE CASCADE,
    translated_field_type varchar(20) NOT NULL
);

-- actionsource: process or expired (see ActionTable.getSourceName)
CREATE TABLE IF NOT EXISTS pm_actions (
    id bigserial PRIMARY KEY,
    docclassid bigint NOT NULL REFERENCES pm_docclasses (id) ON DELETE CASCADE,
    actionsource varchar(30) NOT NULL,
    actiontype varchar(64) NOT NULL,
    actionvalue varchar(1024),
    actionvalue2 varchar(4000)
);

CREATE TABLE IF NOT EXISTS pm_document_protection (
    id bigserial PRIMARY KEY,
    docclassid bigint NOT NULL REFERENCES pm_docclasses (id) ON DELETE CASCADE,
    userid varchar(255) NOT NULL,
    isgroup boolean NOT NULL,
    protector varchar(255),
    condition_value varchar(1024),
    condition_type varchar(64)
);

CREATE TABLE IF NOT EXISTS pm_document_templates (
    id bigserial PRIMARY KEY,
    templatename varchar(255) NOT NULL,
    templatepath varchar(1024),
    processid varchar(255)
);

-- a file's content lies at path || name
CREATE TABLE IF NOT EXISTS pm_files (
    id bigserial PRIMARY KEY,
    filename varchar(1024),
    description varchar(1024),
    username varchar(255),
    file_date timestamp,
    path varchar(1024) NOT NULL,
    name varchar(255) NOT NULL,
    cipher_algorithm varchar(64),
    cipherkey text
);

CREATE TABLE IF NOT EXISTS pm_file_versions (
    id bigserial PRIMARY KEY,
    fileid bigint NOT NULL UNIQUE,
    newest_fileid bigint NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_links (
    id bigserial PRIMARY KEY,
    name varchar(255) NOT NULL,
    description varchar(1024)
);

CREATE TABLE IF NOT EXISTS pm_link_connections (
    id bigserial PRIMARY KEY,
    linkindexid bigint NOT NULL,
    docclassid bigint NOT NULL REFERENCES pm_docclasses (id) ON DELETE CASCADE,
    indexid bigint NOT NULL REFERENCES pm_indextable (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS pm_comments (
    id bigserial PRIMARY KEY,
    processid varchar(255) NOT NULL,
    username varchar(255),
    comment_time bigint,
    comment text
);

CREATE TABLE IF NOT EXISTS pm_activated_time (
    id bigserial PRIMARY KEY,
    activityid varchar(255) NOT NULL,
    activated_time bigint
);
