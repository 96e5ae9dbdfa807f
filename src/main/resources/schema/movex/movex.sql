-- issue 26: the tables of the Movex ERP's SQL Server database that the P0010 module's own SQL names (the general
-- ledger lines of a library), for the H2 database in MODE=MSSQLServer that stands in for it on this machine
CREATE SCHEMA IF NOT EXISTS MVXJDTA;
CREATE TABLE IF NOT EXISTS MVXJDTA.FGLEDG (
    EGCONO varchar(3), EGDIVI varchar(3), EGYEA4 int, EGVONO varchar(20),
    EGAIT1 varchar(8), EGAIT2 varchar(8), EGAIT3 varchar(8), EGAIT4 varchar(8), EGAIT5 varchar(8), EGAIT6 varchar(8), EGAIT7 varchar(8),
    EGVTXT varchar(60), EGVTCD varchar(2), EGACAM decimal(15, 2), EGDBCR varchar(1)
);
