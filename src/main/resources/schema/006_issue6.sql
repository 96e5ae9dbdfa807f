-- issue 6: comments
CREATE TABLE IF NOT EXISTS pm_comments (
    id bigserial PRIMARY KEY,
    processid varchar(255),
    activityid varchar(255),
    userid varchar(255),
    comment varchar(4000),
    comment_time bigint
);
