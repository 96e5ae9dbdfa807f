-- issue 28: the tables of the IFS ERP's Oracle database (java:comp/env/IFSResource) that the P0031 code reads,
-- for the H2 database in MODE=Oracle that stands for it (jetty-env.xml)
CREATE TABLE IF NOT EXISTS CURRENCY_RATE (
    COMPANY varchar(20) NOT NULL,
    CURRENCY_CODE varchar(3) NOT NULL,
    VALID_FROM date NOT NULL,
    CURRENCY_RATE number(18, 6) NOT NULL
);
