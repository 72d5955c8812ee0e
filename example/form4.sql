-- Form 4 (PAGIDJ 4, 'Records'): two edit fields bound to the columns of the data table Person and
-- buttons that run the table steps on it. A form is bound to a table through its edit controls:
-- PGDSID names the table (a TABTAB of MFTAB), PGDDFD the column (a TBCCOL of MFTBC), PGDSFD stays
-- empty. MFTAB's TABIDP points at the MFODB row that says where the data lives (ODBTYP 1 with
-- ODBNUM 0: the local database, with quoted names ODBUAQ '1').
-- Local data tables carry an M_SYN column (insert/update write 'N' there for tables of the local
-- database). Next/Previous/Find show the current row in the bound fields; Insert adds a row from
-- the fields, Update writes the fields to the row of their key, Delete removes the row whose key is
-- in the fields (RecordTest).
CREATE TABLE Person (PERID INT, PERNAM NTEXT, M_SYN CHAR(1));
INSERT INTO Person (PERID, PERNAM) VALUES (1, 'Ana'), (2, 'Bruno'), (3, 'Carla');

INSERT INTO MFODB (ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM,
    ODBUAQ, ODBNLO, ODBPRF, ODBPTH, ODBIDP)
VALUES (1, '', '', '', '', '', 0, '', 0, '0', '0', '1', '0', '', '', 40);
INSERT INTO MFTAB (TABTAB, TABIDO, TABIDP, TABSYN) VALUES ('Person', 40, 40, '0');
-- TBCTYP 1 is text, 2 a number; TBCKEY 1 marks the key column.
INSERT INTO MFTBC (TBCTYP, TBCMSK, TBCIDO, TBCCOL, TBCKEY, TBCIMK, TBCSIZ, TBCDEC, TBCORD, TBCSYN, TBCTPD)
VALUES (2, '', 40, 'PERID', 1, '', 10, 0, 1, '0', ''),
       (1, '', 40, 'PERNAM', 0, '', 40, 0, 2, '0', '');
INSERT INTO MFIND (INDIDI, INDIDO, INDTBL, INDCOL, INDWAY, INDORD) VALUES (40, 40, 'Person', 'PERID', 0, 1);

INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (4, 1, 480, 800, 'Records form', 0, 'Records', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

-- edit 1: PERID, edit 2: PERNAM; buttons 3 Insert, 4 Next, 5 Previous, 6 Find, 7 Delete, 11 Update.
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN,
    PGDSID, PGDSFD, PGDDFD)
VALUES (4, 1, 2, 20, 20, 200, 50, 1, '1', '20', '000000000', '255255255', 1, '', 'edtId', 0, 0, '0', '2', '10', '', '', '', '', 'Person', '', 'PERID'),
       (4, 2, 2, 240, 20, 220, 50, 1, '1', '20', '000000000', '255255255', 2, '', 'edtName', 0, 0, '0', '1', '40', '', '', '', '', 'Person', '', 'PERNAM'),
       (4, 3, 5, 20, 100, 140, 60, 1, '1', '20', '000000000', '200200200', 3, 'Insert', 'btnInsert', 0, 0, '0', '', '', '', '', '', 'X1', '', '', ''),
       (4, 4, 5, 170, 100, 140, 60, 1, '1', '20', '000000000', '200200200', 4, 'Next', 'btnNext', 0, 0, '0', '', '', '', '', '', 'X1', '', '', ''),
       (4, 5, 5, 320, 100, 140, 60, 1, '1', '20', '000000000', '200200200', 5, 'Previous', 'btnPrevious', 0, 0, '0', '', '', '', '', '', 'X1', '', '', ''),
       (4, 6, 5, 20, 180, 140, 60, 1, '1', '20', '000000000', '200200200', 6, 'Find', 'btnFind', 0, 0, '0', '', '', '', '', '', 'X1', '', '', ''),
       (4, 7, 5, 170, 180, 140, 60, 1, '1', '20', '000000000', '200200200', 7, 'Delete', 'btnDelete', 0, 0, '0', '', '', '', '', '', 'X1', '', '', ''),
       (4, 11, 5, 320, 180, 140, 60, 1, '1', '20', '000000000', '200200200', 11, 'Update', 'btnUpdate', 0, 0, '0', '', '', '', '', '', 'X1', '', '', '');

-- The table steps (BatchRunner): 7 insert, 10 next, 11 previous, 12 find (first record), 9 delete, 8 update;
-- each takes the table as TBL(name).
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (4, 3, 'X1', 1, 7, 1, 'TBL(Person)'),
       (4, 4, 'X1', 1, 10, 1, 'TBL(Person)'),
       (4, 5, 'X1', 1, 11, 1, 'TBL(Person)'),
       (4, 6, 'X1', 1, 12, 1, 'TBL(Person)'),
       (4, 7, 'X1', 1, 9, 1, 'TBL(Person)'),
       (4, 11, 'X1', 1, 8, 1, 'TBL(Person)');
