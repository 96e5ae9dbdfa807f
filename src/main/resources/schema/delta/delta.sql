-- the Delta invoice system's DB2 database (java:comp/env/DeltaResource), for the H2 database in MODE=DB2
-- that stands for it (jetty-env.xml): the invoices' headers, and the procedure that 004_com's DeltaSystemIntegration
-- calls as an alias of the stand-in standin.delta.DeltaProcedures
CREATE TABLE IF NOT EXISTS INVOICE_HEADER (
    DOCUMENT_ID varchar(50) PRIMARY KEY, NIP varchar(20), INVOICE_NO varchar(30), INVOICE_NO_ISCALA varchar(30), ISSUE_DATE date,
    RECEIPT_DATE date, NET_AMOUNT decimal(15, 2), LOGIN varchar(50)
);
CREATE ALIAS IF NOT EXISTS DELTA_HEADER FOR 'standin.delta.DeltaProcedures.insertHeader';
