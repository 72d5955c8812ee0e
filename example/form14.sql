-- Form 14 (PAGIDJ 14, 'FTP'): FTP steps through the project's FTP client (ftp.FtpConnection).
-- Opcodes: 110 connect (host, port, user, password, timeout in ms; it closes the connection it
-- had), 112 upload (local file, remote file, ascii: 1 = text, else binary), 111 download (remote
-- file, local file, ascii), 132 rename on the server (remote file, new name), 131 delete on the
-- server (remote file). The server is 127.0.0.1 on the port held in the project variable VAR(204),
-- set by whoever runs the form (FtpTest's server); user 'kiu', password 'secret'. Each button
-- connects first; when the connection fails, label 1 shows 'No connection'.
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (14, 1, 480, 800, 'FTP steps', 0, 'FTP', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (14, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblFtp', 0, 0, '0', '', '', '', '', '', ''),
       (14, 2, 5, 20, 80, 100, 60, 1, '1', '20', '000000000', '200200200', 2, 'Up', 'btnUp', 0, 0, '0', '', '', '', '', '', 'X1'),
       (14, 3, 5, 130, 80, 100, 60, 1, '1', '20', '000000000', '200200200', 3, 'Down', 'btnDown', 0, 0, '0', '', '', '', '', '', 'X1'),
       (14, 4, 5, 240, 80, 100, 60, 1, '1', '20', '000000000', '200200200', 4, 'Rename', 'btnRename', 0, 0, '0', '', '', '', '', '', 'X1'),
       (14, 5, 5, 350, 80, 100, 60, 1, '1', '20', '000000000', '200200200', 5, 'Delete', 'btnDelete', 0, 0, '0', '', '', '', '', '', 'X1');

-- Up: LVAR(1) = the project folder (<project>.KIU); 'Hello FTP' is written to ftpup.txt there and
-- uploaded (binary) as up.txt; label 1 shows 'Uploaded'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (14, 2, 'X1', 1, 88, 1, 'LVAR(1)' || char(2) || 'replace((Select file From pragma_database_list Where name = ''main''), ''.db'', ''.KIU'')'),
       (14, 2, 'X1', 2, 445, 2, 'LVAR(1) || ''/ftpup.txt''' || char(2) || '''Hello FTP''' || char(2) || '0' || char(2) || '0' || char(2) || '0'),
       (14, 2, 'X1', 3, 110, 3, '''127.0.0.1''' || char(2) || 'VAR(204)' || char(2) || '''kiu''' || char(2) || '''secret''' || char(2) || '5000'),
       (14, 2, 'X1', 4, 368, 4, ''),
       (14, 2, 'X1', 5, 88, 5, 'CTRL(1)' || char(2) || '''No connection'''),
       (14, 2, 'X1', 6, 25, 6, ''),
       (14, 2, 'X1', 7, 112, 7, 'LVAR(1) || ''/ftpup.txt''' || char(2) || '''up.txt''' || char(2) || '0'),
       (14, 2, 'X1', 8, 88, 8, 'CTRL(1)' || char(2) || '''Uploaded'''),
       (14, 2, 'X1', 9, 369, 9, '');

-- Down: the server's up.txt is downloaded (binary) to ftpdown.txt in the project folder, read back
-- into TVAR(1) and shown in label 1.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (14, 3, 'X1', 1, 88, 1, 'LVAR(1)' || char(2) || 'replace((Select file From pragma_database_list Where name = ''main''), ''.db'', ''.KIU'')'),
       (14, 3, 'X1', 2, 110, 2, '''127.0.0.1''' || char(2) || 'VAR(204)' || char(2) || '''kiu''' || char(2) || '''secret''' || char(2) || '5000'),
       (14, 3, 'X1', 3, 368, 3, ''),
       (14, 3, 'X1', 4, 88, 4, 'CTRL(1)' || char(2) || '''No connection'''),
       (14, 3, 'X1', 5, 25, 5, ''),
       (14, 3, 'X1', 6, 111, 6, '''up.txt''' || char(2) || 'LVAR(1) || ''/ftpdown.txt''' || char(2) || '0'),
       (14, 3, 'X1', 7, 444, 7, 'LVAR(1) || ''/ftpdown.txt''' || char(2) || 'TVAR(1)' || char(2) || '0'),
       (14, 3, 'X1', 8, 88, 8, 'CTRL(1)' || char(2) || 'TVAR(1)'),
       (14, 3, 'X1', 9, 369, 9, '');

-- Rename: the server's up.txt becomes moved.txt; label 1 shows 'Renamed'.
-- Delete: the server's moved.txt is deleted; label 1 shows 'Deleted'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (14, 4, 'X1', 1, 110, 1, '''127.0.0.1''' || char(2) || 'VAR(204)' || char(2) || '''kiu''' || char(2) || '''secret''' || char(2) || '5000'),
       (14, 4, 'X1', 2, 368, 2, ''),
       (14, 4, 'X1', 3, 88, 3, 'CTRL(1)' || char(2) || '''No connection'''),
       (14, 4, 'X1', 4, 25, 4, ''),
       (14, 4, 'X1', 5, 132, 5, '''up.txt''' || char(2) || '''moved.txt'''),
       (14, 4, 'X1', 6, 88, 6, 'CTRL(1)' || char(2) || '''Renamed'''),
       (14, 4, 'X1', 7, 369, 7, ''),
       (14, 5, 'X1', 1, 110, 1, '''127.0.0.1''' || char(2) || 'VAR(204)' || char(2) || '''kiu''' || char(2) || '''secret''' || char(2) || '5000'),
       (14, 5, 'X1', 2, 368, 2, ''),
       (14, 5, 'X1', 3, 88, 3, 'CTRL(1)' || char(2) || '''No connection'''),
       (14, 5, 'X1', 4, 25, 4, ''),
       (14, 5, 'X1', 5, 131, 5, '''moved.txt'''),
       (14, 5, 'X1', 6, 88, 6, 'CTRL(1)' || char(2) || '''Deleted'''),
       (14, 5, 'X1', 7, 369, 7, '');
