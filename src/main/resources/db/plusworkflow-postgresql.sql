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

-- Texts, calendar sharing, LDAP domains (issue 3, part b)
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

-- Audit, rights, custom translations (issue 5, part k)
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
