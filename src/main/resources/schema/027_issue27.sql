-- issue 27: the virtual tables that the complaint process's data choosers read (DCInternalDB), each with the column that they seek in; the installation fills them
CREATE TABLE IF NOT EXISTS akcja ("Action_ENG" varchar(255));
CREATE TABLE IF NOT EXISTS dzialy ("Department_ENG" varchar(255));
CREATE TABLE IF NOT EXISTS "FormaZgloszenia" (forma_zgloszenia varchar(255));
CREATE TABLE IF NOT EXISTS jm (jm varchar(255));
CREATE TABLE IF NOT EXISTS "kategoriaProduktu" (kategoria_produktu varchar(255));
CREATE TABLE IF NOT EXISTS koszty ("Cost_ENG" varchar(255));
CREATE TABLE IF NOT EXISTS marka ("Brand" varchar(255));
CREATE TABLE IF NOT EXISTS producent (producent varchar(255));
CREATE TABLE IF NOT EXISTS reason ("Deion_POL" varchar(255));
CREATE TABLE IF NOT EXISTS status ("Internal_POL" varchar(255));
CREATE TABLE IF NOT EXISTS zglaszajacy ("Name" varchar(255));
