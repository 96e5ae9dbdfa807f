-- the directory's accounts that 004_com's HrSystemIntegration.checkIfAccountIsIndividual and DelIntegration read
-- through the procedure LDAP00FREAD on the program's own data source: an account's HR number (0 for a system account: a
-- resource, access, service account), address, SBU and cost centre; an account that is not there answers -1
CREATE TABLE IF NOT EXISTS ldap00f (login varchar(100) PRIMARY KEY, ip integer NOT NULL, mail varchar(200), sbu varchar(20), cpk varchar(20));
CREATE OR REPLACE FUNCTION LDAP00FREAD(account varchar, OUT ip integer, OUT mail varchar, OUT sbu varchar, OUT cpk varchar) AS $$
    SELECT coalesce(a.ip, -1), a.mail, a.sbu, a.cpk FROM (SELECT 1) one LEFT JOIN ldap00f a ON a.login = account
$$ LANGUAGE sql;
