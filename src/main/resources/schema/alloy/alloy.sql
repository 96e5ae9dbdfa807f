-- the Alloy asset system's SQL Server database (java:comp/env/AlloyResource), for the H2 database in
-- MODE=MSSQLServer that stands for it (jetty-env.xml): the assets with the invoice last booked on them, and the procedures that
-- 004_com's AlloySystemIntegration calls as aliases of the stand-in standin.alloy.AlloyProcedures
CREATE TABLE IF NOT EXISTS ASSET (ASSET_TAG varchar(20) PRIMARY KEY, FIN varchar(20), POL varchar(20), SBU varchar(20), CPK varchar(20),
    INVOICE_NO varchar(25), AMOUNT decimal(18,2), INVOICE_DATE timestamp, LINK varchar(1000));
CREATE ALIAS IF NOT EXISTS WgetAssetAll_ms FOR 'standin.alloy.AlloyProcedures.getAssets';
CREATE ALIAS IF NOT EXISTS WupdAssetAll_ms FOR 'standin.alloy.AlloyProcedures.updateAsset';
