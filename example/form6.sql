-- Form 6 (PAGIDJ 6, 'Files'): file, zip, XML and JSON steps. Paths are expressions; Run builds them
-- in the project's folder <project>.KIU (the project database's file with .KIU for .db) as
-- form5.sql's Backup does. Opcodes: 445 write a text file (path, text, append, encoding, byte order
-- mark), 444 read a text file (path, target, encoding), 267 zip a file (file, zip file, method: 2 =
-- CUtil's second packer, ZipArchive), 268 extract a zip file (zip, target, entry, count target), 273
-- read an XML attribute (XML text, element path, attribute, target), 277 read an XML element's text
-- (XML text, element path, target), 535 read a JSON value (JSON text, path, target, type target).
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (6, 1, 480, 800, 'File steps', 0, 'Files', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (6, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblFiles', 0, 0, '0', '', '', '', '', '', ''),
       (6, 2, 5, 20, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Run', 'btnRun', 0, 0, '0', '', '', '', '', '', 'X1');

-- Run: LVAR(1) = the project folder; 'Hello files' is written to note.txt, zipped (method 2) into
-- note.zip, extracted to copy.txt (entry count in TVAR(1)) and read back into TVAR(2); an XML
-- document written to doc.xml is read into TVAR(3), its item's name attribute goes to TVAR(4) and
-- its price element to TVAR(5); a JSON document written to doc.json is read into TVAR(6) and its
-- city key goes to TVAR(7) (type in TVAR(8)). Label 1 shows 'Hello files, pen 12, Porto'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (6, 2, 'X1', 1, 88, 1, 'LVAR(1)' || char(2) || 'replace((Select file From pragma_database_list Where name = ''main''), ''.db'', ''.KIU'')'),
       (6, 2, 'X1', 2, 445, 2, 'LVAR(1) || ''/note.txt''' || char(2) || '''Hello files''' || char(2) || '0' || char(2) || '0' || char(2) || '0'),
       (6, 2, 'X1', 3, 267, 3, 'LVAR(1) || ''/note.txt''' || char(2) || 'LVAR(1) || ''/note.zip''' || char(2) || '2'),
       (6, 2, 'X1', 4, 268, 4, 'LVAR(1) || ''/note.zip''' || char(2) || 'LVAR(1) || ''/copy.txt''' || char(2) || '''''' || char(2) || 'TVAR(1)'),
       (6, 2, 'X1', 5, 444, 5, 'LVAR(1) || ''/copy.txt''' || char(2) || 'TVAR(2)' || char(2) || '0'),
       (6, 2, 'X1', 6, 445, 6, 'LVAR(1) || ''/doc.xml''' || char(2) || '''<item name="pen"><price>12</price></item>''' || char(2) || '0' || char(2) || '0' || char(2) || '0'),
       (6, 2, 'X1', 7, 444, 7, 'LVAR(1) || ''/doc.xml''' || char(2) || 'TVAR(3)' || char(2) || '0'),
       (6, 2, 'X1', 8, 273, 8, 'TVAR(3)' || char(2) || '''item''' || char(2) || '''name''' || char(2) || 'TVAR(4)'),
       (6, 2, 'X1', 9, 277, 9, 'TVAR(3)' || char(2) || '''item/price''' || char(2) || 'TVAR(5)'),
       (6, 2, 'X1', 10, 445, 10, 'LVAR(1) || ''/doc.json''' || char(2) || '''{"city": "Porto", "n": 3}''' || char(2) || '0' || char(2) || '0' || char(2) || '0'),
       (6, 2, 'X1', 11, 444, 11, 'LVAR(1) || ''/doc.json''' || char(2) || 'TVAR(6)' || char(2) || '0'),
       (6, 2, 'X1', 12, 535, 12, 'TVAR(6)' || char(2) || '''city''' || char(2) || 'TVAR(7)' || char(2) || 'TVAR(8)'),
       (6, 2, 'X1', 13, 88, 13, 'CTRL(1)' || char(2) || 'TVAR(2) || '', '' || TVAR(4) || '' '' || TVAR(5) || '', '' || TVAR(7)');
