-- Rows of the web application tests, added to the sample database: page 2 protected by privilege 1
-- (role 1 of user admin/admin; user locked has the same password), page 3 an entry without checksum, page 4 a plain page, media 1.
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (2, 1, 'Test page', 'TEST', 'import palio.modules.Page; println "page=" + _PageID; println "protected=" + Page.pageURL(2L); println "page4=" + Page.pageURL(4L); println "login=" + Page.login(2L); println "logout=" + Page.logout(3L); println "media=" + Page.mediaURL(1L); if (params.file) println "upload=" + params.file[1] + ":" + params.file[2] + ":" + params.note[0]', 101);
insert into P_PAGES (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_BODY, NAME, CODE, IS_PROTECTED) values (2, 1, 2, 2, 'Protected', 'PROTECTED', 'Y');
insert into P_PAGES (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_BODY, NAME, CODE, NO_CHECKSUM) values (3, 1, 2, 2, 'Entry', 'ENTRY', 'Y');
insert into P_PAGES (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_BODY, NAME, CODE) values (4, 1, 2, 2, 'Plain', 'PLAIN');
insert into P_PRIVS (ID, NAME) values (1, 'VIEW');
insert into P_PAGES_PRIVS (P_PAGE_ID, P_PRIV_ID) values (2, 1);
insert into P_ROLES (ID, NAME) values (1, 'USER');
insert into P_PRIVS_ROLES (P_ROLE_ID, P_PRIV_ID) values (1, 1);
insert into P_REGIONS (ID, NAME) values (1, 'ALL');
insert into P_USERS (ID, LOGIN, PASSWORD, STATUS) values (1, 'admin', X'21232f297a57a5a743894a0e4a801fc3', 'N');
insert into P_USERS (ID, LOGIN, PASSWORD, STATUS) values (2, 'locked', X'21232f297a57a5a743894a0e4a801fc3', 'L');
insert into P_USERS_ROLES_REGIONS (P_USER_ID, P_ROLE_ID, P_REGION_ID) values (1, 1, 1);
insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, FILE_NAME, LAST_UPDATED, DOC_SIZE, CONTENT) values (1, 1, 2, 'Hello', 'hello.txt', current_timestamp, 5, X'68656c6c6f');
