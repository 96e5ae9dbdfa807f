-- the tables of 006_com's P0050 jobs
-- the suppliers' SWIFT codes and accounts (MillanoControllerFaktury, DCSwift's stored queries)
CREATE TABLE IF NOT EXISTS pm_cust_swift (swift varchar(255), nr_rachunku varchar(255), kod_dostawcy varchar(255), nazwa varchar(255), waluta varchar(20));
-- the accounts of the decree and their sub-accounts (SprawdzSubkonta: a sub-account is required where the account has one)
CREATE TABLE IF NOT EXISTS pm_cust_konto (konto varchar(255), subkonto varchar(255), mpk varchar(255));
-- the clients that the card tools (P0050ZapisDanychKlienta) add
CREATE TABLE IF NOT EXISTS pm_cust_klient (nazwa_klienta varchar(255));
-- the goods receipts' lines settled by invoices (ZamkniecieModuluPZ)
CREATE TABLE IF NOT EXISTS pm_cust_rozliczone_pz (id_pz varchar(255), numer_zz_pz varchar(255), nr_pz varchar(255), nr_lini varchar(255), ilosc_rozliczona_pz numeric);
