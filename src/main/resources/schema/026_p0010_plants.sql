-- the P0010 module's plants (each with its Movex company, division, library and the JNDI name of its Movex
-- database), the plants' purchase categories, and the e-invoices' index mapping conditions
CREATE TABLE IF NOT EXISTS pm_cust_swd_zaklad (
    zaklad varchar(64) PRIMARY KEY,
    company varchar(16),
    division varchar(16),
    library varchar(64),
    dnsname varchar(255),
    dbusername varchar(255),
    dbpassword varchar(255),
    dbauth varchar(64)
);
CREATE TABLE IF NOT EXISTS pm_cust_swd_kategoriezaklad (
    zaklad varchar(64),
    kategoria varchar(255),
    zakupujacy varchar(255)
);
CREATE TABLE IF NOT EXISTS pm_cust_efaktura_conditions (
    id serial PRIMARY KEY,
    condition_name varchar(255),
    condition_value varchar(255),
    index_name varchar(255),
    index_value varchar(255)
);
-- the Agri cost centres (MPK) of P0039, each with its owner (a user's number)
CREATE TABLE IF NOT EXISTS pm_cust_mpk (
    nr_mpk varchar(32) PRIMARY KEY,
    nazwa varchar(255),
    dzial_gosp varchar(64),
    wlasciciel_id varchar(64)
);
-- P0039's business units by the code letter of an invoice's barcode (its second character)
CREATE TABLE IF NOT EXISTS pm_cust_jednostka_gospodarcza (
    kod varchar(1) PRIMARY KEY,
    nazwa varchar(64)
);
-- P0039's SAP suppliers (a business unit's contractors) and purchase orders
CREATE TABLE IF NOT EXISTS pm_cust_kontrahent (
    nr_kontrahenta_sap varchar(16),
    jednostka_gospodarcza varchar(16),
    nazwa varchar(255),
    nip varchar(16),
    grupa_kont varchar(16),
    miasto varchar(64),
    kod_pocztowy varchar(16),
    ulica varchar(255),
    kraj varchar(8),
    waluta varchar(8),
    warunki_platnosci_jednostka varchar(16)
);
CREATE TABLE IF NOT EXISTS pm_cust_zamowienie_sap (
    nr_zamowienia varchar(32),
    nr_dostawcy varchar(16),
    jednostka varchar(16),
    zaklad varchar(16),
    wartosc_netto varchar(32),
    waluta varchar(8),
    forma_platnosci varchar(16)
);
