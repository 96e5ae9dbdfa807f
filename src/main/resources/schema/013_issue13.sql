-- issue 13: the stored queries of the data choosers, by the name that a chooser's NameForQuery gives
CREATE TABLE IF NOT EXISTS pm_datachooser_queries (
    name varchar(255) PRIMARY KEY,
    query text NOT NULL
);
