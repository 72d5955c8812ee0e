-- Form 16 (PAGIDJ 16, 'Camera'): camera scan steps. Opcodes: 413 scan a barcode (target for the
-- text, target for the symbology code, timeout in ms, trigger); with no scanner connected it uses
-- the camera (the bundled CaptureActivity, answered in onActivityResult for request 11). 523
-- connect the camera scanner (scanner back-end 12; fails on a device without a camera), 527 scan
-- with it (target for the text, target for the symbology code, timeout in ms, trigger), 368 if
-- the last step failed .. 25 else .. 369 end, 88 set targets.
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (16, 1, 480, 800, 'Camera scan steps', 0, 'Camera', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (16, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblResult', 0, 0, '0', '', '', '', '', '', ''),
       (16, 2, 2, 20, 80, 440, 50, 1, '1', '20', '000000000', '255255255', 1, '', 'edtCode', 0, 0, '0', '', '', '', '', '', ''),
       (16, 3, 5, 20, 150, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Camera', 'btnCamera', 0, 0, '0', '', '', '', '', '', 'X1'),
       (16, 4, 5, 170, 150, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Scanner', 'btnScanner', 0, 0, '0', '', '', '', '', '', 'X1');

-- Camera: scans with the camera into the code field (control 2) and its symbology code into
-- TVAR(1); label 1 shows 'read ', the code and the symbology code, or 'cancelled' when the scan
-- was cancelled.
-- Scanner: connects the camera scanner; label 1 shows 'no camera' when it fails, else it scans
-- within 5 s into the code field and TVAR(1) and label 1 shows 'scanner ', the code and the
-- symbology code.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (16, 3, 'X1', 1, 413, 1, 'CTRL(2)' || char(2) || 'TVAR(1)' || char(2) || '0' || char(2) || '0'),
       (16, 3, 'X1', 2, 368, 2, ''),
       (16, 3, 'X1', 3, 88, 3, 'CTRL(1)' || char(2) || '''cancelled'''),
       (16, 3, 'X1', 4, 25, 4, ''),
       (16, 3, 'X1', 5, 88, 5, 'CTRL(1)' || char(2) || '''read '' || CTRL(2) || '' '' || TVAR(1)'),
       (16, 3, 'X1', 6, 369, 6, ''),
       (16, 4, 'X1', 1, 523, 1, ''),
       (16, 4, 'X1', 2, 368, 2, ''),
       (16, 4, 'X1', 3, 88, 3, 'CTRL(1)' || char(2) || '''no camera'''),
       (16, 4, 'X1', 4, 25, 4, ''),
       (16, 4, 'X1', 5, 527, 5, 'CTRL(2)' || char(2) || 'TVAR(1)' || char(2) || '5000' || char(2) || '1'),
       (16, 4, 'X1', 6, 88, 6, 'CTRL(1)' || char(2) || '''scanner '' || CTRL(2) || '' '' || TVAR(1)'),
       (16, 4, 'X1', 7, 369, 7, '');
