-- Form 5 (PAGIDJ 5, 'SQL'): database steps. The table sqlStock holds three rows (quantities 10 +
-- 20 + 30). Connection token '0' is the project database itself; an SQL token not starting with a
-- quote is SQL whose references are replaced; a token starting with one is an expression giving
-- the SQL. Opcodes: 59 query into targets (connection, SQL, row-count target, a target for each
-- column of the first row), 510 query into a list (connection, SQL, list target, row-count target,
-- row separator, cell separator), 22 statement (connection, SQL, target of the rows changed),
-- 211/213 begin/roll back a transaction (connection, name: empty for the transaction), 82 backup
-- and 490 restore (database: empty for the main one, file, low priority, password). A backup file
-- name is used as given (a bare name lands in the process's working folder), so Backup builds the
-- path in the project's folder <project>.KIU next to the project database. Label 1 shows each result.
CREATE TABLE sqlStock (STKNAM TEXT PRIMARY KEY, STKQTY INTEGER);
INSERT INTO sqlStock (STKNAM, STKQTY) VALUES ('Apple', 10), ('Pear', 20), ('Nut', 30);

INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (5, 1, 480, 800, 'SQL steps', 0, 'SQL', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (5, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblSql', 0, 0, '0', '', '', '', '', '', ''),
       (5, 2, 5, 20, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Query', 'btnQuery', 0, 0, '0', '', '', '', '', '', 'X1'),
       (5, 3, 5, 170, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 3, 'Rollback', 'btnRollback', 0, 0, '0', '', '', '', '', '', 'X1'),
       (5, 4, 5, 320, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 4, 'Backup', 'btnBackup', 0, 0, '0', '', '', '', '', '', 'X1');

-- Query: the row count goes to TVAR(1), count(*) to TVAR(2) and sum(STKQTY) to LVAR(1); then the
-- names, in order, to LVAR(2) as 'Apple, Nut, Pear' (count in TVAR(3)); label 1 shows
-- '3 items, 60 in all: Apple, Nut, Pear'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (5, 2, 'X1', 1, 59, 1, '0' || char(2) || 'Select count(*), sum(STKQTY) From sqlStock' || char(2) || 'TVAR(1)' || char(2) || 'TVAR(2)' || char(2) || 'LVAR(1)'),
       (5, 2, 'X1', 2, 510, 2, '0' || char(2) || 'Select STKNAM From sqlStock Order By STKNAM' || char(2) || 'LVAR(2)' || char(2) || 'TVAR(3)' || char(2) || ''', ''' || char(2) || ''),
       (5, 2, 'X1', 3, 88, 3, 'CTRL(1)' || char(2) || 'TVAR(2) || '' items, '' || LVAR(1) || '' in all: '' || LVAR(2)');

-- Rollback: begins a transaction, inserts a row (rows changed to TVAR(4)), counts the rows (4, in
-- TVAR(5)), rolls back, counts again (3, in TVAR(6)); label 1 shows 'inserted 1, in 4, after 3'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (5, 3, 'X1', 1, 211, 1, '0' || char(2) || ''),
       (5, 3, 'X1', 2, 22, 2, '0' || char(2) || 'Insert Into sqlStock (STKNAM, STKQTY) Values (''Plum'', 5)' || char(2) || 'TVAR(4)'),
       (5, 3, 'X1', 3, 59, 3, '0' || char(2) || 'Select count(*) From sqlStock' || char(2) || '' || char(2) || 'TVAR(5)'),
       (5, 3, 'X1', 4, 213, 4, '0' || char(2) || ''),
       (5, 3, 'X1', 5, 59, 5, '0' || char(2) || 'Select count(*) From sqlStock' || char(2) || '' || char(2) || 'TVAR(6)'),
       (5, 3, 'X1', 6, 88, 6, 'CTRL(1)' || char(2) || '''inserted '' || TVAR(4) || '', in '' || TVAR(5) || '', after '' || TVAR(6)');

-- Backup: LVAR(3) = <project folder>/sqlStock.bak (the project database's file with .KIU for .db),
-- the project database is copied there, Apple's quantity becomes 99 (read back into TVAR(8)), the
-- file is copied back over the database and Apple's quantity is read again (TVAR(9)); label 1
-- shows 'changed 99, restored 10'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (5, 4, 'X1', 1, 88, 1, 'LVAR(3)' || char(2) || 'replace((Select file From pragma_database_list Where name = ''main''), ''.db'', ''.KIU'') || ''/sqlStock.bak'''),
       (5, 4, 'X1', 2, 82, 2, '' || char(2) || 'LVAR(3)' || char(2) || '0' || char(2) || ''),
       (5, 4, 'X1', 3, 22, 3, '0' || char(2) || 'Update sqlStock Set STKQTY = 99 Where STKNAM = ''Apple''' || char(2) || 'TVAR(7)'),
       (5, 4, 'X1', 4, 59, 4, '0' || char(2) || 'Select STKQTY From sqlStock Where STKNAM = ''Apple''' || char(2) || '' || char(2) || 'TVAR(8)'),
       (5, 4, 'X1', 5, 490, 5, '' || char(2) || 'LVAR(3)' || char(2) || '0' || char(2) || ''),
       (5, 4, 'X1', 6, 59, 6, '0' || char(2) || 'Select STKQTY From sqlStock Where STKNAM = ''Apple''' || char(2) || '' || char(2) || 'TVAR(9)'),
       (5, 4, 'X1', 7, 88, 7, 'CTRL(1)' || char(2) || '''changed '' || TVAR(8) || '', restored '' || TVAR(9)');
