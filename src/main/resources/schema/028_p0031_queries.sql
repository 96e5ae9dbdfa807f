-- the stored queries of the P0031 processes (P00031Util.getQueryFromDB), by group (the process's short name) and name
CREATE TABLE IF NOT EXISTS pm_cust_zlomrex_queries (
    query_group varchar(255) NOT NULL,
    name varchar(255) NOT NULL,
    query text NOT NULL,
    PRIMARY KEY (query_group, name)
);
-- the tools that read their queries by the id of their process (zamZakupu.P0031GetAcceptancePath, archDokWew.P0031Archivisation, kredyt.P0031CheckRightsAndPath) name the group processId
ALTER TABLE pm_cust_zlomrex_queries ADD COLUMN IF NOT EXISTS processid varchar(255) GENERATED ALWAYS AS (query_group) STORED;
-- the goods receipts (PZ) paired with an invoice process (gwt.PzModule.server.DbFunction)
CREATE TABLE IF NOT EXISTS pm_cust_zlomrex_pz (
    id bigserial PRIMARY KEY,
    processid varchar(100) NOT NULL,
    nrdostawcy varchar(100),
    przekroczonatolerancja boolean,
    nrzamowienia varchar(255),
    nrpozycji varchar(100),
    nrwagonu varchar(255),
    nazwapoz varchar(1000),
    jmiary varchar(50),
    idawiza varchar(100),
    ilosc varchar(50),
    nowailosc varchar(50),
    cenajd varchar(50),
    nowacenajd varchar(50),
    wartoscnowailosnowacena varchar(50)
);
-- the categories of incoming and outgoing mail (inoutMail.externalTable.CategoryTable)
CREATE TABLE IF NOT EXISTS pm_cust_zlomrex_category (
    id bigserial PRIMARY KEY,
    category varchar(255),
    scan varchar(50),
    archive varchar(50),
    classification varchar(255),
    year varchar(50),
    destroy varchar(50)
);
-- the delegation settlements sent to IFS (RozliczenieDelegacji.przeslanieDanychDoIfs)
CREATE TABLE IF NOT EXISTS pm_cust_zlomrex_roz_del_stat (
    id_roz varchar(100),
    przeslanoDaneDoIfs varchar(10),
    processid varchar(100)
);
-- the numbers of incoming and outgoing letters of the mail office without a code (inoutMail: P0031InMailPreprocessData, P0031InitDataInMail.getMailID)
CREATE SEQUENCE IF NOT EXISTS seq_idpoczty_wch_;
CREATE SEQUENCE IF NOT EXISTS seq_idpoczty_wy_;
-- the numbers of archive boxes (archRejPudel.P0031PreprocessData)
CREATE SEQUENCE IF NOT EXISTS seq_idpudelka_;
-- the invoices posted in IFS and authorised for payment (ProcesObieguFaktur.PrzeslaniePlanuPlatnosciDoIFS)
CREATE TABLE IF NOT EXISTS pm_cust_zlomrex_fak_stat (
    nr_fak varchar(255),
    fak_zaksiegowana varchar(10),
    ifs_load_id varchar(100),
    fak_zautoryzowana_do_plat varchar(10),
    processid varchar(100)
);
-- the values of variable sets that forms store for an activity of a process (database.variableSet, P0031SaveProcessVariable)
CREATE TABLE IF NOT EXISTS pm_variable_set (
    activityid varchar(255) NOT NULL,
    processid varchar(255) NOT NULL,
    variableid varchar(255) NOT NULL,
    variablevalue varchar(4000),
    PRIMARY KEY (activityid, processid, variableid)
);
-- the archives that boxes go to (archRejPudel.P0031DataChooserArchiwum)
CREATE TABLE IF NOT EXISTS pm_cust_zlomrex_archiwa (
    idarchiwum varchar(100),
    lokalizacja varchar(255),
    lokal varchar(255)
);
-- the advance requests registered in IFS, with the type and number of their voucher (wnioskiZalDel.P0031PaymentRegistration)
CREATE TABLE IF NOT EXISTS pm_cust_wnioski_zal_del (
    id bigserial PRIMARY KEY,
    id_wniosku varchar(100),
    typ_pk varchar(100),
    nr_pk varchar(100)
);
-- the purchase orders whose decision IFS took (zamZakupu.P0031SendDataToIfs)
CREATE TABLE IF NOT EXISTS pm_cust_zamowienia_zakupow (
    id bigserial PRIMARY KEY,
    nr_zamowienia varchar(100),
    status varchar(255)
);

-- the invoices' processes that UstalenieSposobuObslugiFaktury records
CREATE TABLE IF NOT EXISTS pm_cust_processfakid (
    processid varchar(255)
);
