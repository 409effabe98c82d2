create table ats_url_define (
    id bigint primary key,
    name varchar(128),
    front_host varchar(255),
    back_outer_host varchar(255),
    back_inner_host varchar(255),
    classify_id varchar(255),
    include_param varchar(255),
    priority int,
    relate_priority int,
    class_name varchar(255),
    status varchar(16),
    extend varchar(1024),
    tag1 int default 0, tag2 int default 0, tag3 int default 0, tag4 int default 0, tag5 int default 0,
    tag6 int default 0, tag7 int default 0, tag8 int default 0, tag9 int default 0
);

create table ats_url_record (
    id bigint primary key,
    define_id bigint,
    url varchar(1024),
    md5_url varchar(64),
    md5_content varchar(64),
    push_time timestamp,
    purge_time timestamp,
    status varchar(32),
    status_msg varchar(255),
    page_total bigint,
    create_time timestamp,
    update_time timestamp,
    val1 bigint, val2 bigint, val3 bigint, val4 bigint, val5 bigint,
    val6 bigint, val7 bigint, val8 bigint, val9 bigint, val10 bigint
);

-- the shard of define ids 7, 107, 207, …
create table ats_url_record_7 as select * from ats_url_record where 1 = 0;
