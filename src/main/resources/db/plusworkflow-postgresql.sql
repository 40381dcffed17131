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

-- Workflow engine facade: processing status of tasks (status_type 1 processing, 2 failed)
CREATE TABLE IF NOT EXISTS pm_activity_status (
    id bigserial PRIMARY KEY,
    process_id varchar(100) NOT NULL,
    activity_id varchar(100) NOT NULL,
    status_type integer NOT NULL,
    status_is_newest boolean NOT NULL
);
