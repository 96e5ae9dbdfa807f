-- issue 28: the tables of the IFS ERP's Oracle database (java:comp/env/IFSResource) that the P0031 code reads,
-- for the H2 database in MODE=Oracle that stands for it (jetty-env.xml)
CREATE TABLE IF NOT EXISTS CURRENCY_RATE (
    COMPANY varchar(20) NOT NULL,
    CURRENCY_CODE varchar(3) NOT NULL,
    VALID_FROM date NOT NULL,
    CURRENCY_RATE number(18, 6) NOT NULL
);
-- the goods receipts of the purchase orders, by supplier and company
CREATE TABLE IF NOT EXISTS PURCHASE_RECEIPT (
    COMPANY varchar(20) NOT NULL,
    SUPPLIER_NO varchar(20) NOT NULL,
    ORDER_NO varchar(100) NOT NULL,
    LINE_NO varchar(20) NOT NULL,
    RECEIPT_REF varchar(100),
    DESCRIPTION varchar(1000),
    UNIT_MEAS varchar(20),
    ADVICE_ID varchar(100),
    QTY number(18, 4) NOT NULL,
    PRICE number(18, 4) NOT NULL
);
-- issue 37: the contractors' properties (their mail addresses by document kind) that 016's P0031Archivisation reads
CREATE TABLE IF NOT EXISTS PARTY_TYPE_ID_PROPERTY (IDENTITY varchar(20), COMPANY varchar(20), CODE varchar(20), "VALUE" varchar(200));
-- issue 37: the payment plans' rows loaded from outside (by load id) and the invoices' payment plans, and the procedures of
-- the package MPM_PURCHASE_ORDER_API (a schema of the database IFSAPP) that 016's PrzeslaniePlanuPlatnosciDoIFS calls,
-- aliases of the stand-in standin.ifs.IfsProcedures
CREATE TABLE IF NOT EXISTS EXT_PAYM_PLAN_ROW (
    COMPANY varchar(20), LOAD_ID varchar(50), INVOICE_TYPE varchar(20), INVOICE_NO varchar(50), IDENTITY varchar(20), CURRENCY varchar(3),
    CURR_RATE varchar(20), TERM varchar(10), AMOUNT varchar(20), AUTHORISATION varchar(50)
);
CREATE TABLE IF NOT EXISTS PAYMENT_PLAN (
    COMPANY varchar(20), INVOICE_TYPE varchar(20), INVOICE_NO varchar(50), IDENTITY varchar(20), CURRENCY varchar(3), TERM varchar(10),
    AMOUNT varchar(20), AUTHORISATION varchar(50)
);
CREATE SCHEMA IF NOT EXISTS MPM_PURCHASE_ORDER_API;
CREATE ALIAS IF NOT EXISTS MPM_PURCHASE_ORDER_API.Insert_Ext_Paym_Plan_Row_Data FOR 'standin.ifs.IfsProcedures.insertPaymentPlanRow';
CREATE ALIAS IF NOT EXISTS MPM_PURCHASE_ORDER_API.Update_Payment_Plan FOR 'standin.ifs.IfsProcedures.updatePaymentPlan';
