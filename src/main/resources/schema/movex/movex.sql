-- the tables of the Movex ERP's SQL Server database that the P0010 module's own SQL names (the general
-- ledger lines of a library), for the H2 database in MODE=MSSQLServer that stands in for it on this machine
CREATE SCHEMA IF NOT EXISTS MVXJDTA;
CREATE TABLE IF NOT EXISTS MVXJDTA.FGLEDG (
    EGCONO varchar(3), EGDIVI varchar(3), EGYEA4 int, EGVONO varchar(20),
    EGAIT1 varchar(8), EGAIT2 varchar(8), EGAIT3 varchar(8), EGAIT4 varchar(8), EGAIT5 varchar(8), EGAIT6 varchar(8), EGAIT7 varchar(8),
    EGVTXT varchar(60), EGVTCD varchar(2), EGACAM decimal(15, 2), EGDBCR varchar(1)
);
-- the suppliers, the purchase orders with their lines, and the suppliers' invoices of the accounts payable (dates as
-- yyyymmdd numbers), which the settings P0010.ZamowienieQuery and P0010.Zapytanie (PlusWorkflow.conf) read
CREATE TABLE IF NOT EXISTS MVXJDTA.CIDMAS (
    IDCONO varchar(3), IDSUNO varchar(10), IDSUNM varchar(36), IDCSCD varchar(3), IDVRNO varchar(16),
    IDADR1 varchar(36) DEFAULT '', IDADR2 varchar(36) DEFAULT '', IDADR3 varchar(36) DEFAULT '', IDADR4 varchar(36) DEFAULT ''
);
CREATE TABLE IF NOT EXISTS MVXJDTA.MPHEAD (
    IACONO varchar(3), IADIVI varchar(3), IAPUNO varchar(10), IASUNO varchar(10), IAPUDT int, IACUCD varchar(3), IADWDT int,
    IATEDL varchar(3), IATEPY varchar(3)
);
CREATE TABLE IF NOT EXISTS MVXJDTA.MPLINE (
    IBCONO varchar(3), IBPUNO varchar(10), IBPNLI int, IBPITT varchar(60), IBPUPR decimal(17, 6), IBPUUN varchar(3), IBORQA decimal(15, 6),
    IBLNAM decimal(15, 2)
);
CREATE TABLE IF NOT EXISTS MVXJDTA.FPLEDG (
    EPCONO varchar(3), EPDIVI varchar(3), EPVONO varchar(10), EPSUNO varchar(10), EPSINO varchar(24), EPCUAM decimal(15, 2), EPVTAM decimal(15, 2),
    EPCUCD varchar(3), EPARAT decimal(11, 6), EPIVDT int, EPRCDT int, EPACDT int, EPDUDT int, EPPYME varchar(3)
);
