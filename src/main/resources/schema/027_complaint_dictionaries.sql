-- the virtual tables that the complaint process's data choosers read (DCInternalDB), each with the column that they seek in; the installation fills them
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
-- the units that accept and verify each type of specification (hibernate/specifications.hbm.xml)
CREATE SEQUENCE IF NOT EXISTS p0013_specification_akc_ou_seq;
CREATE TABLE IF NOT EXISTS p0013_specification_akc_ou (id bigint PRIMARY KEY, type_of_specyfikation varchar(255), org_unit varchar(255), sequence varchar(64));
CREATE SEQUENCE IF NOT EXISTS p0013_specification_ver_ou_seq;
CREATE TABLE IF NOT EXISTS p0013_specification_ver_ou (id bigint PRIMARY KEY, type_of_specyfikation varchar(255), org_unit varchar(255), sequence varchar(64));
-- the complaint reports' settings that GenerateAttachFromJasper reads by name (modelPath + brand): param1 the report model (.jrxml), param2 the folder of the PDFs
CREATE TABLE IF NOT EXISTS p0013_conf (name varchar(255) PRIMARY KEY, param1 varchar(1000), param2 varchar(1000));
-- the complaint mails' templates and subjects by message name and brand (P0013DataGeter.getMessagePath; an empty brand is the default); the installation fills it
CREATE TABLE IF NOT EXISTS p0013_messages_template_path (message_name varchar(255), marka varchar(255), path varchar(1000), message_topic varchar(1000));
