-- The application's own tables on PostgreSQL. Every statement may run again on a current schema.

CREATE TABLE IF NOT EXISTS pm_calendar_share (
    id bigserial PRIMARY KEY,
    ownerid varchar(255) NOT NULL,
    shareuserid varchar(255) NOT NULL,
    isgroup varchar(5) NOT NULL
);
