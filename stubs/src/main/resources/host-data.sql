-- Stand-in host data, loaded when the database has no managed computer: three managed computers
-- (status 61 managed, 1 enabled) and the actions of the sample workflow.
INSERT INTO "ManagedComputer" VALUES (301, 'desk-01.example.local', 61), (302, 'desk-02.example.local', 61), (303, 'lab-01.example.local', 61);
INSERT INTO "EIManagedResource" VALUES (301, 1), (302, 1), (303, 1);
INSERT INTO "ModuleAction" VALUES (101, '{"actionID":101,"name":"Free disk space","type":"sensor","output":["freeSpace"]}'),
    (202, '{"actionID":202,"name":"Clean temporary files","type":"action","command":"cleanmgr /sagerun:1"}');
