-- issue 28: the stored queries of the P0031 processes (P00031Util.getQueryFromDB), by group (the process's short name) and name
CREATE TABLE IF NOT EXISTS pm_cust_zlomrex_queries (
    query_group varchar(255) NOT NULL,
    name varchar(255) NOT NULL,
    query text NOT NULL,
    PRIMARY KEY (query_group, name)
);
