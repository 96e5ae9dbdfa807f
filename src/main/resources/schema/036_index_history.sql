-- the history of the index tables' columns that a package's load adds, drops or renames (XpdlTools, DatafieldHistory)
CREATE SEQUENCE IF NOT EXISTS pm_idxhistory_seq;
CREATE TABLE IF NOT EXISTS pm_idxhistory (
    id bigint PRIMARY KEY,
    packageid varchar(255),
    processdefid varchar(255),
    variableid varchar(255) NOT NULL,
    variableclass varchar(255),
    renamedcolumn varchar(255),
    renamedcolumnclass varchar(255),
    changedate timestamp NOT NULL,
    changetype varchar(32) NOT NULL
);
