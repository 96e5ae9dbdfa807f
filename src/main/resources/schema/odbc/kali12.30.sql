-- the HR system behind the ODBC data source kali12.30 (004_com's HrSystemIntegration), for the H2 database that
-- the JDBC-ODBC bridge's stand-in opens for that name: the employees, their leave by year and the leave applications
-- registered in it, and the procedures that the code calls, aliases of the stand-in standin.hr.HrProcedures
CREATE TABLE IF NOT EXISTS EMPLOYEE (
    IP int PRIMARY KEY, NAZWISKO varchar(100), IMIE varchar(100), PESEL varchar(11), DZA date, DZ date, JEDORG varchar(100),
    WY double, PRZ int
);
CREATE TABLE IF NOT EXISTS LEAVE_BALANCE (
    IP int NOT NULL, LEAVE_YEAR varchar(4) NOT NULL, URLZ double, LIMB double, DOD double, DATAD date, URLW double, URLD double,
    URLG double, DATDD date, LDD double, WDD double, URLZAD int, LSZ double, WSZ double
);
CREATE TABLE IF NOT EXISTS LEAVE_APPLICATION (NUMBER varchar(50) PRIMARY KEY);
CREATE ALIAS IF NOT EXISTS procpr FOR 'standin.hr.HrProcedures.employee';
CREATE ALIAS IF NOT EXISTS procur FOR 'standin.hr.HrProcedures.leave';
CREATE ALIAS IF NOT EXISTS proczast FOR 'standin.hr.HrProcedures.unitEmployees';
CREATE ALIAS IF NOT EXISTS procwniosek FOR 'standin.hr.HrProcedures.application';
CREATE ALIAS IF NOT EXISTS iledni FOR 'standin.hr.HrProcedures.workingDays';
