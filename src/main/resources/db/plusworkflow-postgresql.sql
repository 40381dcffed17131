-- The application's own tables on PostgreSQL. Every statement may run again on a current schema.

CREATE TABLE IF NOT EXISTS pm_calendar_share (
    id bigserial PRIMARY KEY,
    ownerid varchar(255) NOT NULL,
    shareuserid varchar(255) NOT NULL,
    isgroup varchar(5) NOT NULL
);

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
