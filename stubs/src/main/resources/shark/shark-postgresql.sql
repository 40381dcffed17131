-- Stand-in for the workflow engine (Enhydra Shark): its own tables, with the columns the project's SQL and the stand-in use.
-- Run by Shark.configure on every start; every statement is idempotent.

CREATE SEQUENCE IF NOT EXISTS shark_oid_seq;

-- States of process and activity instances; a state below 1000006 is open, from 1000006 on closed.
CREATE TABLE IF NOT EXISTS processstates (
    oid numeric(19,0) PRIMARY KEY,
    keyvalue varchar(100) NOT NULL UNIQUE,
    name varchar(100) NOT NULL
);

INSERT INTO processstates (oid, keyvalue, name) VALUES
    (1000000, 'open.running', 'open.running'),
    (1000002, 'open.not_running.not_started', 'open.not_running.not_started'),
    (1000004, 'open.not_running.suspended', 'open.not_running.suspended'),
    (1000006, 'closed.completed', 'closed.completed'),
    (1000008, 'closed.terminated', 'closed.terminated'),
    (1000010, 'closed.aborted', 'closed.aborted')
    ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS activitystates (
    oid numeric(19,0) PRIMARY KEY,
    keyvalue varchar(100) NOT NULL UNIQUE,
    name varchar(100) NOT NULL
);

INSERT INTO activitystates (oid, keyvalue, name) VALUES
    (1000001, 'open.running', 'open.running'),
    (1000003, 'open.not_running.not_started', 'open.not_running.not_started'),
    (1000005, 'open.not_running.suspended', 'open.not_running.suspended'),
    (1000007, 'closed.completed', 'closed.completed'),
    (1000009, 'closed.terminated', 'closed.terminated'),
    (1000011, 'closed.aborted', 'closed.aborted')
    ON CONFLICT DO NOTHING;

-- One row per process of each loaded package version; name is "<pkgId>#<version>#<procDefId>".
CREATE TABLE IF NOT EXISTS processdefinitions (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    name varchar(254) NOT NULL UNIQUE,
    packageid varchar(100) NOT NULL,
    processdefinitionid varchar(100) NOT NULL,
    processdefinitionversion varchar(20) NOT NULL
);

-- Times are milliseconds since the epoch; a null limittime means no limit.
CREATE TABLE IF NOT EXISTS processes (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    id varchar(100) NOT NULL UNIQUE,
    processdefinition numeric(19,0) NOT NULL,
    pdefname varchar(254) NOT NULL,
    name varchar(254),
    description varchar(254),
    priority integer,
    resourcerequesterid varchar(100),
    created bigint NOT NULL,
    started bigint,
    laststatetime bigint NOT NULL,
    limittime bigint,
    state numeric(19,0) NOT NULL
);

-- resourceid is the user who accepted the activity, null until then.
CREATE TABLE IF NOT EXISTS activities (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    id varchar(100) NOT NULL UNIQUE,
    activitydefinitionid varchar(100) NOT NULL,
    processid varchar(100) NOT NULL,
    pdefname varchar(254) NOT NULL,
    name varchar(254),
    resourceid varchar(100),
    activated bigint NOT NULL,
    accepted bigint,
    laststatetime bigint NOT NULL,
    limittime bigint,
    state numeric(19,0) NOT NULL
);

CREATE INDEX IF NOT EXISTS activities_processid ON activities (processid);

CREATE TABLE IF NOT EXISTS assignmentstable (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    activityid varchar(100) NOT NULL,
    resourceid varchar(100) NOT NULL,
    activityprocessid varchar(100) NOT NULL,
    activityprocessdefname varchar(254) NOT NULL,
    UNIQUE (activityid, resourceid)
);

-- activity is activities.oid; timelimit in milliseconds since the epoch.
CREATE TABLE IF NOT EXISTS deadlines (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    activity numeric(19,0) NOT NULL,
    timelimit bigint NOT NULL
);

CREATE TABLE IF NOT EXISTS resourcestable (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    username varchar(100) NOT NULL UNIQUE,
    name varchar(254)
);

CREATE TABLE IF NOT EXISTS usertable (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    userid varchar(100) NOT NULL UNIQUE,
    firstname varchar(100),
    lastname varchar(100),
    email varchar(254)
);

CREATE TABLE IF NOT EXISTS grouptable (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    groupid varchar(100) NOT NULL UNIQUE,
    description varchar(254)
);

-- userid is usertable.oid, groupid is grouptable.oid.
CREATE TABLE IF NOT EXISTS usergrouptable (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    userid numeric(19,0) NOT NULL,
    groupid numeric(19,0) NOT NULL,
    UNIQUE (userid, groupid)
);

-- Users or groups mapped to the participants of a package; processdefinitionid is '' for package-level participants.
CREATE TABLE IF NOT EXISTS participantmappings (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    packageid varchar(100) NOT NULL,
    processdefinitionid varchar(100) NOT NULL,
    participantid varchar(100) NOT NULL,
    username varchar(100) NOT NULL,
    isgroupuser boolean NOT NULL
);

-- Variable values: variabletype says how variablevalue is read (NULL, STRING, LONG, DOUBLE, BOOLEAN, DATE, SERIALIZED).
CREATE TABLE IF NOT EXISTS processdata (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    processid varchar(100) NOT NULL,
    variabledefinitionid varchar(100) NOT NULL,
    variabletype varchar(20) NOT NULL,
    variablevalue text,
    UNIQUE (processid, variabledefinitionid)
);

CREATE TABLE IF NOT EXISTS activitydata (
    oid numeric(19,0) PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    activityid varchar(100) NOT NULL,
    variabledefinitionid varchar(100) NOT NULL,
    variabletype varchar(20) NOT NULL,
    variablevalue text,
    UNIQUE (activityid, variabledefinitionid)
);
