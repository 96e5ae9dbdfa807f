-- the tables of the IFS ERP's Oracle database (java:comp/env/IFSResource) that the P0031 code reads,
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
-- the contractors' properties (their mail addresses by document kind) that 016's P0031Archivisation reads
CREATE TABLE IF NOT EXISTS PARTY_TYPE_ID_PROPERTY (IDENTITY varchar(20), COMPANY varchar(20), CODE varchar(20), "VALUE" varchar(200));
-- the payment plans' rows loaded from outside (by load id) and the invoices' payment plans, and the procedures of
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
-- the loads of external purchase invoices (head, VAT lines, postings, receipt lines, payment plan, a head with
-- its voucher number is booked) and the procedures of the package C_VALDADOR_UTIL_API that 007's BookingInterface calls,
-- aliases of the stand-in standin.ifs.IfsProcedures
CREATE SEQUENCE IF NOT EXISTS EXT_INV_LOAD_SEQ;
CREATE TABLE IF NOT EXISTS EXT_INV_HEAD (
    LOAD_ID varchar(20), COMPANY varchar(20), IDENTITY varchar(20), INVOICE_NO varchar(50), VOUCHER_TYPE varchar(10), VOUCHER_DATE date,
    SERIES_ID varchar(20), INVOICE_DATE date, ARRIVAL_DATE date, DUE_DATE date, PLANNED_DUE_DATE date, DELIVERY_DATE date,
    PAY_TERM varchar(50), CURRENCY varchar(3), CURR_RATE number(18, 6), TAX_CURR_RATE number(18, 6), REF_SERIES_ID varchar(20),
    REF_INVOICE_NO varchar(50), INVOICE_TEXT varchar(200), INVOICE_URL varchar(1000), VOUCHER_NO integer
);
CREATE TABLE IF NOT EXISTS EXT_INV_ITEM (
    LOAD_ID varchar(20), ITEM_NO integer, DELIVERY_TYPE varchar(20), VAT_CODE varchar(20), NET_AMOUNT number(18, 2), VAT_AMOUNT number(18, 2),
    VAT_DOM_AMOUNT number(18, 2), TAX_LIABILITY_DATE date
);
CREATE TABLE IF NOT EXISTS EXT_INV_POST (
    LOAD_ID varchar(20), ROW_NO integer, CODE_A varchar(20), CODE_B varchar(20), CODE_C varchar(20), CODE_D varchar(20), CODE_E varchar(20),
    CODE_F varchar(20), CODE_G varchar(20), CODE_H varchar(20), CODE_I varchar(20), CODE_J varchar(20), ACTIVITY_SEQ number(18),
    QUANTITY number(18, 4), AMOUNT number(18, 2), DOM_AMOUNT number(18, 2), PROCESS_CODE varchar(20), TEXT varchar(200)
);
CREATE TABLE IF NOT EXISTS EXT_INV_RECEIPT (
    LOAD_ID varchar(20), ORDER_NO varchar(50), LINE_NO varchar(20), RELEASE_NO varchar(20), RECEIPT_NO number(18), PART_NO varchar(50),
    PART_DESCRIPTION varchar(200), AMOUNT number(18, 2), QUANTITY number(18, 4), PRICE number(18, 4), CHARGE_TYPE varchar(10)
);
CREATE TABLE IF NOT EXISTS EXT_INV_PAY_PLAN (
    LOAD_ID varchar(20), ROW_NO integer, DUE_DATE date, AMOUNT number(18, 2), PAY_WAY varchar(50), ADDRESS_ID varchar(50)
);
CREATE SCHEMA IF NOT EXISTS C_VALDADOR_UTIL_API;
CREATE ALIAS IF NOT EXISTS C_VALDADOR_UTIL_API.insert_ext_inv_head_data FOR 'standin.ifs.IfsProcedures.insertInvoiceHead';
CREATE ALIAS IF NOT EXISTS C_VALDADOR_UTIL_API.insert_ext_inv_item_data FOR 'standin.ifs.IfsProcedures.insertInvoiceItem';
CREATE ALIAS IF NOT EXISTS C_VALDADOR_UTIL_API.insert_ext_inv_post_data FOR 'standin.ifs.IfsProcedures.insertInvoicePosting';
CREATE ALIAS IF NOT EXISTS C_VALDADOR_UTIL_API.insert_pur_receipt_data FOR 'standin.ifs.IfsProcedures.insertPurchaseReceipt';
CREATE ALIAS IF NOT EXISTS C_VALDADOR_UTIL_API.insert_ext_inv_pay_plan_data FOR 'standin.ifs.IfsProcedures.insertInvoicePayPlan';
CREATE ALIAS IF NOT EXISTS C_VALDADOR_UTIL_API.create_purchase_invoice FOR 'standin.ifs.IfsProcedures.createPurchaseInvoice';
