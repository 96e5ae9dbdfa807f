-- the iScala accounting system's SQL Server database (java:comp/env/iScalaResource), for the H2 database in
-- MODE=MSSQLServer that stands for it (jetty-env.xml): the tables that its procedures read, and the procedures that
-- 004_com's IScalaSystemIntegration calls as aliases of the stand-in standin.iscala.IScalaProcedures
CREATE TABLE IF NOT EXISTS SUPPLIER (
    SUPPLIER_CODE varchar(20) PRIMARY KEY, NIP varchar(20), SUPPLIER_NAME varchar(100), STREET varchar(100), CITY varchar(50),
    COUNTRY varchar(50), PAYMENT_TERM varchar(10), BANK_GIRO_AC varchar(10), BANK_CODE varchar(20), BANK_ACC_NO varchar(40),
    BANK_OFFICE varchar(100), SWIFT_ADDRESS varchar(20), ACC_STRING varchar(40)
);
CREATE TABLE IF NOT EXISTS PAYMENT_TERM (CODE varchar(10) PRIMARY KEY, DESCRIPTION varchar(100), DAYS int NOT NULL);
CREATE TABLE IF NOT EXISTS ACCOUNT_FIN (FIN_YEAR varchar(4) NOT NULL, ACCOUNT varchar(20) NOT NULL, NAME varchar(100), DIMENSIONS varchar(4) NOT NULL);
CREATE TABLE IF NOT EXISTS VAT_CODE (CODE varchar(10) PRIMARY KEY, DESCRIPTION varchar(100), RATE varchar(10), ACCOUNT varchar(20));
-- the booked invoices
CREATE TABLE IF NOT EXISTS INVOICE (SUPPLIER_CODE varchar(20) NOT NULL, INVOICE_NO varchar(50) NOT NULL, INVOICE_DATE varchar(10));
CREATE ALIAS IF NOT EXISTS WgetSupSca FOR 'standin.iscala.IScalaProcedures.getSuppliers';
CREATE ALIAS IF NOT EXISTS WgetPaymSca FOR 'standin.iscala.IScalaProcedures.getPaymentTerms';
CREATE ALIAS IF NOT EXISTS WgetAccSca FOR 'standin.iscala.IScalaProcedures.getAccounts';
CREATE ALIAS IF NOT EXISTS WgetKodVatSca FOR 'standin.iscala.IScalaProcedures.getVatCodes';
CREATE ALIAS IF NOT EXISTS WcheckInvScala FOR 'standin.iscala.IScalaProcedures.checkInvoice';
