-- Rows of the web application tests, added to the sample database: page 2 protected by privilege 1
-- (role 1 of user admin/admin; user locked has the same password), page 3 an entry without checksum, page 4 a plain page, media 1.
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (2, 1, 'Test page', 'TEST', 'import palio.modules.Page; println "page=" + _PageID; println "protected=" + Page.pageURL(2L); println "page4=" + Page.pageURL(4L); println "login=" + Page.login(2L); println "logout=" + Page.logout(3L); println "media=" + Page.mediaURL(1L); def buffer = palio.Instance.getCurrent().getInstance().getPBuffer(); buffer.put("r1", "one".bytes, "text/plain"); buffer.put("r2", [1, 2] as byte[], "image/png"); println "buf1=" + Page.bufURL("r1", false); println "buf2=" + Page.bufURL("r2", false); if (params.file) println "upload=" + params.file[1] + ":" + params.file[2] + ":" + params.note[0]', 101);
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
-- PCML (TYPE_ID 1): page 10 (header 10, body 11) uses the palio, page and sql modules, object 13 is called with
-- arguments, 14 is a Groovy closure for sql:read, page 11 executes the PCML of its parameter src, page 12 is binary.
create table PCML_T (ID bigint primary key, NAME varchar(100), DOC clob, BIN blob);
create sequence PCML_S start with 1;
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (10, 1, 'PCML_HEAD', 'PCML_HEAD', 'head=$setParam("who", "PCML")$who
', 1);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (11, 1, 'PCML_BODY', 'PCML_BODY', '$// a PCML page through the servlet: the palio, page and sql modules
text=$$1 {x} $who$@none
calc=$toString(1 + 2 * 3 - 4) $toString((1 + 2) * 3) $toString(10 / 2 + 0.5) $toString("n" + 1 + 2)
if=$if($isNull($getParam("nobody")), {yes $who}, {no})
for=$for("i", [1, "b", null], {[$i]})
object=$object("PCML_SUB", [3, "x"])
execute=$execute("<$who>")|$executeToBuffer("buf")|$execute($compile("c$return(5)"))|$execute(yes, $compile("hidden"))
sync=$executeSynchronized({s1})$executeSynchronized("key", {s2})
$sql.write("insert into PCML_T (ID, NAME) values (?, ?)", [$sql.getSequence("PCML_S"), "a"])$sql.writeBatch(["insert into PCML_T (ID, NAME) values (2, ''b'')", "insert into PCML_T (ID, NAME) values (3, ''c'')"])$sql.execute("create table PCML_E (ID bigint)")
list=$for("r", $sql.read("select NAME from PCML_T order by ID"), {$r})
rows=$sql.read("r", "select ID, NAME from PCML_T where ID > ? order by ID", [1], {$r[1]$r})
closure=$sql.read("select NAME from PCML_T order by ID", $object("PCML_CLOSURE"))
paged=$for("r", $sql.read("select NAME from PCML_T order by ID", 2, 1, "count"), {$r})/$count
line=$toString($sql.readLine("select count(*) from PCML_T where ID < ?", [100]))
exists=$sql.exists("select 1 from PCML_T where NAME = ?", ["a"])/$sql.exists("select 1 from PCML_E")
$sql.writeClob("select DOC from PCML_T where ID = ?", [1], "clob text")$sql.writeBlob("select BIN from PCML_T where ID = 1", $toBytes("blob"))lob=$sql.read("r", "select DOC, BIN from PCML_T where ID = 1", {$r/$toString($r[1], "UTF-8")})
$page.setHeader("X-PCML", "yes")$page.addCookie("pcml", "c1")ua=$page.getHeader("User-Agent")
upload=$page.isUploadRequest()
page4=$page.pageURL(4)
url=$page.url("PLAIN")
login=$page.login(2)
logout=$page.logout(3)
media=$page.mediaURL(1)
js=$page.jsURL("x.js")
resource=$page.resourceURL("x.txt", "text/plain")
buf=$page.bufURL("1", no)
$executeThread({$sql.write("insert into PCML_T (ID, NAME) values (100, ''thread'')")})', 1);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (12, 1, 'PCML_EVAL', 'PCML_EVAL', '$execute($getParam("src"), $toBoolean($getParam("compress")))', 1);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (13, 1, 'PCML_SUB', 'PCML_SUB', '$setLocalParam("v", $getObjectParam(0) * 2)sub=$@v,$getObjectParam(1)$return($@v + 1)', 1);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (14, 1, 'PCML_CLOSURE', 'PCML_CLOSURE', 'return { name -> palio.Instance.getCurrent().getWriter().print("<" + name + ">") }', 101);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (15, 1, 'PCML_BINARY', 'PCML_BINARY', 'dropped text$page.writeBinary($toBytes("bin"))', 1);
insert into P_PAGES (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, NAME, CODE, NO_CHECKSUM) values (10, 1, 2, 10, 11, 'PCML', 'PCML', 'Y');
insert into P_PAGES (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_BODY, NAME, CODE, NO_CHECKSUM) values (11, 1, 2, 12, 'PCML eval', 'PCML_EVAL', 'Y');
insert into P_PAGES (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_BODY, NAME, CODE, NO_CHECKSUM, IS_BINARY) values (12, 1, 11, 15, 'PCML binary', 'PCML_BINARY', 'Y', 'Y');
-- The designer service: designer user designer/designer (DS_USERS.PASSWORD is the MD5 hex) with one role, and a user locked/designer;
-- page 13 shows object 16, which the designer edits.
insert into DS_USERS (ID, LOGIN, PASSWORD, FIRST_NAME, LAST_NAME, LOCKED) values (1, 'designer', '230ace927da4bb74817fa22adc663e0a', 'Ann', 'Smith', 'N');
insert into DS_USERS (ID, LOGIN, PASSWORD, LOCKED) values (2, 'locked', '230ace927da4bb74817fa22adc663e0a', 'Y');
insert into DS_ROLES (ID, DS_USER_ID, SYSTEM_ID) values (1, 1, 'objects');
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (16, 1, 'Designed', 'DESIGNED', 'v$toString(1)', 1);
insert into P_PAGES (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_BODY, NAME, CODE, NO_CHECKSUM) values (13, 1, 2, 16, 'Designed', 'DESIGNED', 'Y');
-- Tasks: 1 (active, every 300 ms) and 2 (inactive) write rows of TASK_RUNS; 3 (active) sleeps for ten minutes.
create table TASK_RUNS (TASK bigint);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (17, 1, 'Task run', 'TASK_RUN', '$sql.write("insert into TASK_RUNS (TASK) values (?)", [$toLong($getParam("task"))])', 1);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (18, 1, 'Task 1', 'TASK_1', '$setParam("task", "1")$object("TASK_RUN")', 1);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (19, 1, 'Task 2', 'TASK_2', '$setParam("task", "2")$object("TASK_RUN")', 1);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (20, 1, 'Long task', 'LONG_TASK', 'Thread.sleep(600000)', 101);
insert into P_TASKS (ID, NAME, ACTIVE, PERIOD, OBJECT_ID) values (1, 'Every 300 ms', 'Y', 300, 18);
insert into P_TASKS (ID, NAME, ACTIVE, PERIOD, OBJECT_ID) values (2, 'Inactive', 'N', 300, 19);
insert into P_TASKS (ID, NAME, ACTIVE, PERIOD, START_DATE, OBJECT_ID) values (3, 'Long', 'Y', 600000, current_timestamp, 20);

-- page 200 (no checksum) shows object 200; task 200 of group 200 sleeps for ten minutes (object 201).
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (200, 1, 'Modules page', 'MODULES_PAGE', 'println "modules"', 101);
insert into P_PAGES (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_BODY, NAME, CODE, NO_CHECKSUM) values (200, 1, 2, 200, 'Modules', 'MODULES', 'Y');
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (201, 1, 'Modules task', 'MODULES_TASK', 'Thread.sleep(600000)', 101);
insert into P_TASK_GROUPS (ID, NAME) values (200, 'Modules');
insert into P_TASKS (ID, NAME, ACTIVE, PERIOD, START_DATE, OBJECT_ID, GROUP_ID) values (200, 'Modules sleep', 'Y', 600000, current_timestamp, 201, 200);
-- designer user source/designer (id 300): the versioner source of the projects tests' copy instance logs in as it.
insert into DS_USERS (ID, LOGIN, PASSWORD, FIRST_NAME, LAST_NAME, LOCKED) values (300, 'source', '230ace927da4bb74817fa22adc663e0a', 'Copy', 'Source', 'N');
-- type 100 (under type 1) holds object 100 (shown by page 100), 101 (calls 100) and 102 (exported).
insert into P_TREE_TYPES (ID, PARENT_ID, NAME, CODE) values (100, 1, 'Objects test', 'OBJTEST');
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (100, 100, 'Edited', 'PALIO.OBJTEST.EDITED', 'before', 1);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (101, 100, 'Caller', 'PALIO.OBJTEST.CALLER', '[$object(100)]', 1);
insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, TYPE_ID) values (102, 100, 'Exported', 'PALIO.OBJTEST.EXPORTED', 'exported $toString(3)', 1);
insert into P_PAGES (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_BODY, NAME, CODE, NO_CHECKSUM) values (100, 100, 2, 100, 'Edited', 'OBJTEST_EDITED', 'Y');
