-- Form 4's remote table Item: its MFODB row (ODBIDP 41) names sync connection 7 (ODBNUM > 0 makes a
-- table remote), and MFSYN 7 points at the database relay on 127.0.0.1:55433 (the relay stand-in,
-- which runs the statements on the PostgreSQL database that stubs/relay/start.sh starts and fills).
-- Edit fields 8 and 9 are bound to Item's columns; button 10 'Next item' runs the next-record step.
INSERT INTO MFSYN (SYNNUM, SYNDSC, SYNTIP, SYNPRT, SYNSRV, SYNTMO, SYNTNT, SYNTMW, SYNMPW, SYNENC)
VALUES (7, 'Database relay', 0, 55433, '127.0.0.1', 5, 0, 0, '', 0);
INSERT INTO MFODB (ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM,
    ODBUAQ, ODBNLO, ODBPRF, ODBPTH, ODBIDP)
VALUES (1, 'relay', 'relay', 'relay', '', '', 0, '', 7, '0', '0', '1', '0', '', '', 41);
INSERT INTO MFTAB (TABTAB, TABIDO, TABIDP, TABSYN) VALUES ('Item', 41, 41, '0');
INSERT INTO MFTBC (TBCTYP, TBCMSK, TBCIDO, TBCCOL, TBCKEY, TBCIMK, TBCSIZ, TBCDEC, TBCORD, TBCSYN, TBCTPD)
VALUES (1, '', 41, 'ITMCOD', 1, '', 10, 0, 1, '0', ''),
       (1, '', 41, 'ITMNAM', 0, '', 40, 0, 2, '0', '');
INSERT INTO MFIND (INDIDI, INDIDO, INDTBL, INDCOL, INDWAY, INDORD) VALUES (41, 41, 'Item', 'ITMCOD', 0, 1);

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN,
    PGDSID, PGDSFD, PGDDFD)
VALUES (4, 8, 2, 20, 300, 200, 50, 1, '1', '20', '000000000', '255255255', 8, '', 'edtItemCode', 0, 0, '0', '1', '10', '', '', '', '', 'Item', '', 'ITMCOD'),
       (4, 9, 2, 240, 300, 220, 50, 1, '1', '20', '000000000', '255255255', 9, '', 'edtItemName', 0, 0, '0', '1', '40', '', '', '', '', 'Item', '', 'ITMNAM'),
       (4, 10, 5, 20, 380, 200, 60, 1, '1', '20', '000000000', '200200200', 10, 'Next item', 'btnNextItem', 0, 0, '0', '', '', '', '', '', 'X1', '', '', '');
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (4, 10, 'X1', 1, 10, 1, 'TBL(Item)');
