-- Form 12 (PAGIDJ 12, 'Security'): crypto, notification, DLL and push steps. Opcodes: 306 security
-- command (command, input, target, key, iterations: 7 SHA-256 of a text, 11 encrypt a text with the
-- key, 12 decrypt it), 545 show a notification (tag, title, text, sound), 230 call a DLL function
-- (DLL(n) or '', library file, function, -, order, type, return format, parameters, -, compat),
-- 368 if the last step failed .. 369 end, 541 load the push message being handled (message id
-- target, data fields (field, offset, target; fields split by char(4), parts by char(5)), -, -,
-- show it as a notification (1), title target, body target), 88 set targets.
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (12, 1, 480, 800, 'Security steps', 0, 'Security', 0, '255255255', '', '', 1, 0, 'S_(13)', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (12, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblResult', 0, 0, '0', '', '', '', '', '', ''),
       (12, 2, 5, 20, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Hash', 'btnHash', 0, 0, '0', '', '', '', '', '', 'X1'),
       (12, 3, 5, 170, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 3, 'Notify', 'btnNotify', 0, 0, '0', '', '', '', '', '', 'X1'),
       (12, 4, 5, 320, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 4, 'DLL', 'btnDll', 0, 0, '0', '', '', '', '', '', 'X1');

-- Hash: the SHA-256 of 'abc' into TVAR(1); 'secret' encrypted with the key 'k' into TVAR(2) and
-- decrypted back into TVAR(3); label 1 shows the hash and the decrypted text.
-- Notify: a notification 'Stock low' / 'Item 12 is below its minimum'; label 1 shows 'Notified'.
-- DLL: calls ReadWeight in libscale.so; when the call fails, label 1 shows 'DLL call failed'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (12, 2, 'X1', 1, 306, 1, '7' || char(2) || '''abc''' || char(2) || 'TVAR(1)' || char(2) || '''''' || char(2) || ''),
       (12, 2, 'X1', 2, 306, 2, '11' || char(2) || '''secret''' || char(2) || 'TVAR(2)' || char(2) || '''k''' || char(2) || ''),
       (12, 2, 'X1', 3, 306, 3, '12' || char(2) || 'TVAR(2)' || char(2) || 'TVAR(3)' || char(2) || '''k''' || char(2) || ''),
       (12, 2, 'X1', 4, 88, 4, 'CTRL(1)' || char(2) || 'TVAR(1) || '' '' || TVAR(3)'),
       (12, 3, 'X1', 1, 545, 1, '''''' || char(2) || '''Stock low''' || char(2) || '''Item 12 is below its minimum''' || char(2) || '0'),
       (12, 3, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || '''Notified'''),
       (12, 4, 'X1', 1, 230, 1, '' || char(2) || '''libscale.so''' || char(2) || '''ReadWeight''' || char(2) || '0' || char(2) || '0'
           || char(2) || '0' || char(2) || '' || char(2) || '' || char(2) || '0' || char(2) || '0'),
       (12, 4, 'X1', 2, 368, 2, ''),
       (12, 4, 'X1', 3, 88, 3, 'CTRL(1)' || char(2) || '''DLL call failed'''),
       (12, 4, 'X1', 4, 369, 4, '');

-- Push event S_(13) (raised on the current form when it handles it): the message id into TVAR(1),
-- its data fields 'title' and 'kind' into TVAR(3) and TVAR(2), shown as a notification too;
-- label 1 shows 'title (kind) id'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (12, -2, 'S_(13)', 1, 541, 1, 'TVAR(1)' || char(2)
           || '''title''' || char(5) || '0' || char(5) || 'TVAR(3)' || char(4) || '''kind''' || char(5) || '0' || char(5) || 'TVAR(2)'
           || char(2) || '' || char(2) || '' || char(2) || '1' || char(2) || 'TVAR(5)' || char(2) || 'TVAR(6)'),
       (12, -2, 'S_(13)', 2, 88, 2, 'CTRL(1)' || char(2) || 'TVAR(3) || '' ('' || TVAR(2) || '') '' || TVAR(1)');
