-- The application's own tables on PostgreSQL. Every statement may run again on a current schema.

CREATE TABLE IF NOT EXISTS pm_calendar_share (
    id bigserial PRIMARY KEY,
    ownerid varchar(255) NOT NULL,
    shareuserid varchar(255) NOT NULL,
    isgroup varchar(5) NOT NULL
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
