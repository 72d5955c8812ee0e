-- Form 9 (PAGIDJ 9, 'Sync'): a synchronisation with the server of MFSYN configuration 9
-- (127.0.0.1; the port is the project variable VAR(200), set by whoever runs the form: SyncTest's
-- stand-in server, stubs/syncserver). Opcodes: 244 copies the project's configuration into the
-- terminal's, 118 sets a field of it (SYNPRT), 401 synchronises, 330 reads the synchronisation
-- state (running, last message, date and time of the last good one), 407 asks the server an online query (the stand-in answers an SQL
-- query on its database). The server's rows of SyncItem replace the local ones (the
-- columns with TBCTPD 1 travel, in TBCORD order).
CREATE TABLE SyncItem (ITMID INT, ITMNAM NTEXT, M_SYN CHAR(1));
INSERT INTO SyncItem (ITMID, ITMNAM, M_SYN) VALUES (1, 'Local', 'N');

INSERT INTO MFODB (ODBTYP, ODBODB, ODBDBN, ODBOUS, ODBOPW, ODBOLP, ODBPRT, ODBCST, ODBNUM, ODBLTM, ODBRTM,
    ODBUAQ, ODBNLO, ODBPRF, ODBPTH, ODBIDP)
VALUES (1, '', '', '', '', '', 0, '', 0, '0', '0', '1', '0', '', '', 90);
INSERT INTO MFTAB (TABTAB, TABIDO, TABIDP, TABSYN) VALUES ('SyncItem', 90, 90, '1');
INSERT INTO MFTBC (TBCTYP, TBCMSK, TBCIDO, TBCCOL, TBCKEY, TBCIMK, TBCSIZ, TBCDEC, TBCORD, TBCSYN, TBCTPD)
VALUES (2, '', 90, 'ITMID', 1, '', 10, 0, 1, '1', '1'),
       (1, '', 90, 'ITMNAM', 0, '', 40, 0, 2, '1', '1');

-- configuration 9: TCP/IP (SYNTIP 1) to 127.0.0.1, port set by the script, 5 s timeout, 1 try.
INSERT INTO MFSYN (SYNNUM, SYNDSC, SYNTIP, SYNPRT, SYNTMO, SYNTNT, SYNTMW, SYNSRV)
VALUES (9, 'Example sync', 1, 0, 5, 1, 0, '127.0.0.1');

INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (9, 1, 480, 800, 'Sync steps', 0, 'Sync', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (9, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblSync', 0, 0, '0', '', '', '', '', '', ''),
       (9, 2, 5, 20, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Sync', 'btnSync', 0, 0, '0', '', '', '', '', '', 'X1'),
       (9, 3, 5, 180, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Query', 'btnQuery', 0, 0, '0', '', '', '', '', '', 'X1');

-- Sync: configuration 9 into the terminal, its port from VAR(200), synchronise, then the last
-- synchronisation message into TVAR(1), shown in label 1, and its date and time into LVAR(3), LVAR(4).
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (9, 2, 'X1', 1, 244, 1, '9'),
       (9, 2, 'X1', 2, 118, 2, '9' || char(2) || '''SYNPRT''' || char(2) || 'VAR(200)'),
       (9, 2, 'X1', 3, 401, 3, '9'),
       (9, 2, 'X1', 4, 330, 4, '' || char(2) || 'TVAR(1)' || char(2) || 'LVAR(3)' || char(2) || 'LVAR(4)'),
       (9, 2, 'X1', 5, 88, 5, 'CTRL(1)' || char(2) || 'TVAR(1)');

-- Query: configuration 9 into the terminal, its port from VAR(200), then the server's answer to an
-- online query (op 407: configuration, request, answer target) into TVAR(2), shown in label 1.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (9, 3, 'X1', 1, 244, 1, '9'),
       (9, 3, 'X1', 2, 118, 2, '9' || char(2) || '''SYNPRT''' || char(2) || 'VAR(200)'),
       (9, 3, 'X1', 3, 407, 3, '9' || char(2) || '''Select ITMNAM From SyncItem Where ITMID = 8''' || char(2) || 'TVAR(2)'),
       (9, 3, 'X1', 4, 88, 4, 'CTRL(1)' || char(2) || 'TVAR(2)');
