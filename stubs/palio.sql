-- Data of the stand-in Palio server (stubs/palio/PalioServerStub.java)
create table p_objects (id int primary key, name varchar(100));
insert into p_objects values (1, 'home'), (2, 'news'), (3, 'contact');
