-- issue 13: the stored queries of the data choosers, by the name that a chooser's NameForQuery gives
CREATE TABLE IF NOT EXISTS pm_datachooser_queries (
    name varchar(255) PRIMARY KEY,
    query text NOT NULL
);
-- the dictionaries of the invoice and personnel-file processes that their data choosers read
CREATE TABLE IF NOT EXISTS p0066_forma_platnosci (forma_platnosci varchar(255));
CREATE TABLE IF NOT EXISTS p0066_iban (nip varchar(20), iban varchar(34));
CREATE TABLE IF NOT EXISTS p0066_rodzaj_typ_dokumentu (rodzaj_dokumentu varchar(255), typ_dokumentu varchar(255));
CREATE TABLE IF NOT EXISTS p0066_stawki_vat (kod_vat varchar(20), stawka_vat varchar(20));
CREATE TABLE IF NOT EXISTS p0066_waluty (currency varchar(3), nazwa_skrocona varchar(255), opis varchar(255));
CREATE TABLE IF NOT EXISTS p0066_klienci (id integer, id_klienta varchar(255));
CREATE TABLE IF NOT EXISTS p0066_id_klienta (id_klienta integer);
CREATE TABLE IF NOT EXISTS p0066_segregatory_skroty (skrot varchar(20), nazwa varchar(255), opis varchar(255));
