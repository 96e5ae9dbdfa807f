-- the dictionaries that the data choosers of the contractor qualification process read (001_com)
CREATE TABLE IF NOT EXISTS pm_tab_countries (country_code varchar(10), country_name varchar(255));
CREATE TABLE IF NOT EXISTS pm_tab_currencies (currency varchar(10));
CREATE TABLE IF NOT EXISTS pm_tab_material_groups (col_material_group varchar(255));
CREATE TABLE IF NOT EXISTS pm_tab_obszary_zakupow (area varchar(255), responsible_user varchar(255));
-- the contractors' card index (nr_kontrahenta, typ: the contractor's type; miasto: post code and city)
CREATE TABLE IF NOT EXISTS pm_custom_kontrahenci (
    nr_kontrahenta varchar(255),
    nazwa_kontrahenta varchar(255),
    ulica varchar(255),
    miasto varchar(255),
    kod_kraju varchar(10),
    nip varchar(20),
    typ varchar(50)
);
-- the index table of the vehicle data process, whose registration numbers VNrRejestracyjny looks up
CREATE TABLE IF NOT EXISTS pm_idx_pr_zm_poj (nr_rejestracyjny varchar(50));
-- the dossiers of the shops that the back office (IPAO) holds open (003_com, DossierTranslator)
CREATE TABLE IF NOT EXISTS pm_ckd_dossier_list (
    store_no int NOT NULL,
    nr_dossier bigint NOT NULL,
    ipao_date date NOT NULL,
    date_of_check timestamp,
    ipao_open boolean NOT NULL DEFAULT false,
    PRIMARY KEY (store_no, nr_dossier, ipao_date)
);
-- the shops (symbol, store number in IPAO), the accounting centres' addresses by store number and the cost centres (MPK) by
-- the IPAO department number (003_com, DirectDB.copyInitData), and the control table of the returns (PW) of the shops
CREATE TABLE IF NOT EXISTS pm_lm_sklepy (symbol varchar(50) PRIMARY KEY, ckd varchar(20));
CREATE TABLE IF NOT EXISTS pm_lm_addresses (localization varchar(20) PRIMARY KEY, address_ck varchar(1000));
CREATE TABLE IF NOT EXISTS pm_lm_mpk (nr_ckd varchar(20) PRIMARY KEY, mpk varchar(50), opis varchar(255));
CREATE TABLE IF NOT EXISTS pm_ckd_return_table (
    id bigserial PRIMARY KEY,
    store_no int NOT NULL,
    nr_bonu_wyjscia varchar(100),
    nr_odbioru varchar(100),
    status_dossier varchar(100),
    owner varchar(255),
    original_processid varchar(255),
    date_of_record timestamp,
    id_rejestracji varchar(100),
    sod_open boolean NOT NULL DEFAULT false,
    updated_by varchar(255),
    update_processid varchar(255),
    faktura_do_anulacji boolean NOT NULL DEFAULT false,
    korekta_processid varchar(255)
);
-- the documents waiting for their export to Oracle, by category (003_com's PWCheckRec: a return's invoice, WFPW)
CREATE TABLE IF NOT EXISTS pm_cast_send_to_oracle (document_id varchar(255), category varchar(50));
-- 012_com's mail templates (P0047MailTemplate): the template by its key (process and activity definition), its recipients
-- (by type: uzytkownik, grupa, stanowisko, rola, wykonawca, przelozony; T: excluded) and its variables (a value equal to its
-- key names the process variable between the key's delimiters)
CREATE TABLE IF NOT EXISTS pm_cust_mail_template (mt_key varchar(255), mt_name varchar(255), mt_subject varchar(500), mt_path varchar(1000),
    mt_own_task varchar(10));
CREATE TABLE IF NOT EXISTS pm_cust_mail_template_data (mt_key varchar(255), mtd_recipient_type varchar(50), mtd_recipient varchar(255),
    mtd_excluded varchar(1));
CREATE TABLE IF NOT EXISTS pm_cust_mail_template_variable (mt_key varchar(255), mtv_key varchar(255), mtv_value varchar(1000));
-- the company's delegation rates that 001_com's DelegationBeforeSave reads: the rate for a private car's km and the lump
-- sum for a night in Poland, and the daily allowance by country
CREATE TABLE IF NOT EXISTS pm_custom_delegacje_ikea (stawka_za_1_km double precision, nocleg double precision);
CREATE TABLE IF NOT EXISTS pm_custom_delegacje_diety_ikea (kraj varchar(255), dieta double precision);
-- the periodic reviews' open activities (P0047AcceptTask) whose definition id begins with the given one, e.g. 'oczekiwanie_na_'
CREATE OR REPLACE FUNCTION PobierzOczekujaceRO(definition varchar) RETURNS TABLE (activityid varchar, processid varchar) AS $$
    SELECT a.id, a.processid FROM activities a JOIN activitystates s ON s.objectid = a.state
    WHERE a.activitydefinitionid LIKE definition || '%' AND s.name LIKE 'open.%' $$ LANGUAGE sql;
