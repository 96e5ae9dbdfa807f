-- the stored queries of the data choosers, by the name that a chooser's NameForQuery gives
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
-- the contractors of the contract process and the senders of the correspondence process (box_kor)
CREATE TABLE IF NOT EXISTS pm_box_kontrahent (
    kontrahent varchar(255),
    numer_kontrahenta varchar(255),
    nip_kontrahenta varchar(255),
    adres_kontrahenta varchar(1000),
    regonpesel_kontrahenta varchar(255),
    krszdg_kontrahenta varchar(255),
    process varchar(255),
    dane_kontaktowe_kontrahenta varchar(1000)
);
CREATE OR REPLACE VIEW pm_box_kontrahent_view AS
    SELECT kontrahent, numer_kontrahenta, nip_kontrahenta, adres_kontrahenta, regonpesel_kontrahenta, krszdg_kontrahenta
    FROM pm_box_kontrahent WHERE process IS NULL OR process <> 'box_kor';
CREATE OR REPLACE VIEW pm_box_nazwa_nadawcy_view AS
    SELECT kontrahent AS nazwa_nadawcy, adres_kontrahenta AS adres_nadawcy, dane_kontaktowe_kontrahenta AS dane_kontaktowe_nadawcy
    FROM pm_box_kontrahent WHERE process IS NULL OR process <> 'box_umowy';
-- the currency exchange rates that the invoice controller reads (a rate per currency code and day)
CREATE TABLE IF NOT EXISTS pm_cuf_currencyExchangeRate (code varchar(10), rate numeric(12, 6), date timestamp);
