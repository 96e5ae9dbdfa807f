-- issue 26: the P0010 module's plants (each with its Movex company, division, library and the JNDI name of its Movex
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
