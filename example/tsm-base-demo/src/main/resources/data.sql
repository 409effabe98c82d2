insert into ats_url_define (id, name, classify_id, priority, status, tag3, tag8) values (1, 'serial group in city', '/price/{serialgroup}/{city}/', 1, 'enable', 1, 1);
insert into ats_url_define (id, name, classify_id, priority, status, tag5, tag8) values (2, 'model in city', '/model/{model}/{city}/', 2, 'enable', 1, 1);
insert into ats_url_define (id, name, classify_id, priority, status, tag6, tag3) values (3, 'dealer of serial group', '/dealer/{dealer}/{serialgroup}/', 3, 'enable', 1, 1);
insert into ats_url_define (id, name, classify_id, priority, status, tag9) values (4, 'news', '/news/{news}/', 4, 'enable', 1);
insert into ats_url_define (id, name, classify_id, priority, status, tag3, tag8) values (5, 'old serial group in city', '/old/{serialgroup}/{city}/', 0, 'disable', 1, 1);
