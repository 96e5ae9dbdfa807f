-- issue 29: the dictionaries that the data choosers of the contractor qualification process read (001_com)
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
