-- the accounting system's (WAPRO's) tables that 029_valdador's given SQL reads behind the
-- WAPRO_DB_NAME prefix (PlusWorkflow.conf: the schema wapro.), in the program's database, where that SQL runs
CREATE SCHEMA IF NOT EXISTS wapro;
CREATE TABLE IF NOT EXISTS wapro.pracownik (id_pracownika integer, id_firmy integer, kod_pracownika varchar(20), pesel varchar(20));
CREATE TABLE IF NOT EXISTS wapro.waapi_t_kp_urlopy (p_id integer, u_do_wykorzystania double precision,
    u_do_wykorzystania_g double precision, u_nz_do_wykorzystania double precision, na_dzien date);
CREATE TABLE IF NOT EXISTS wapro.waapi_v_fk_firma (f_id varchar(20), f_nip varchar(20), f_nazwa_pelna varchar(255));
CREATE TABLE IF NOT EXISTS wapro.waapi_v_fk_kontrahent (k_id numeric(18,0), k_kod integer, k_nip varchar(20), k_nazwa varchar(255),
    k_regon varchar(20), k_kraj varchar(3), k_kod_pocz varchar(10), k_miejscowosc varchar(255), k_ulicalokal varchar(255),
    k_iban varchar(34), f_id varchar(20));
CREATE TABLE IF NOT EXISTS wapro.transakcja (id_transakcji integer, id_firmy varchar(20));
-- the booking tools' cost columns and each client's booking system (P0066 FK/KP tools, PobranieKoduKontrahenta)
CREATE TABLE IF NOT EXISTS p0066_kolumny (id integer, kolumna varchar(20));
CREATE TABLE IF NOT EXISTS p0066_systemy_ksiegujace (id_klienta varchar(20), system varchar(20));
-- SQL Server's ISNULL(value, replacement), which the given SQL calls (pdkController, GetWystawcaNabywca)
CREATE OR REPLACE FUNCTION isnull(anyelement, anyelement) RETURNS anyelement AS 'SELECT coalesce($1, $2)' LANGUAGE sql;
