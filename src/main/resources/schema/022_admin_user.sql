-- the program's own account admin, as whom the scheduled tasks run (AbstractTask); seeded as an install does, with no password (nobody signs in as it)
INSERT INTO usertable (objectid, userid)
    SELECT nextval('usertable_seq'), 'admin'
    WHERE NOT EXISTS (SELECT 1 FROM usertable WHERE userid = 'admin');
