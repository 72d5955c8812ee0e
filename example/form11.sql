-- Form 11 (PAGIDJ 11, 'Scan'): scanner and NFC steps. Opcodes: 550 connect to the NFC adapter
-- (target that receives each NDEF message a tag brings), 553 build an NDEF message (source 1: new,
-- source text, target, record type 3: text, language, text, id), 552 publish a message (action 1,
-- type 2: write it to the tag present and to each tag found, text), 555 read the tag type (target:
-- 1 Mifare Classic, 2 Mifare Ultralight, 3 ISO15693/NfcV), 556 read tag data (tag type, option 2:
-- data, first block, byte count, target, hex), 557 write tag data (tag type, first block, data,
-- unescape), 554 read a record of an NDEF message (message, 3: text record, record number, targets
-- for language, text and id), 358 create the broadcast scanner link (and connect it: fails until
-- its broadcast is set), 365 set its broadcasts (method 1: scan broadcast action, barcode extra,
-- symbology extra; then it connects, registering for that broadcast), 470 turn on continuous
-- scanning into two targets (barcode, symbology code), 422 open the Honeywell scanner, 426 scan once with it (target,
-- symbology target, timeout in ms, trigger), 88 set targets. The form's N_(3) event runs when a
-- tag brings an NDEF message (stored into VAR(201) by step 550) and shows its text in label 1; its
-- S_(6) event runs when a barcode arrives with no scan step waiting, after the barcode and its
-- code have been stored into the targets step 470 named.
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (11, 1, 480, 800, 'Scanner and NFC steps', 0, 'Scan', 0, '255255255', '', '', 1, 0, 'N_(3)' || char(2) || 'S_(6)', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (11, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblResult', 0, 0, '0', '', '', '', '', '', ''),
       (11, 2, 2, 20, 80, 440, 50, 1, '1', '20', '000000000', '255255255', 1, '', 'edtScan', 0, 0, '0', '', '', '', '', '', ''),
       (11, 3, 5, 20, 150, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'NFC on', 'btnNfcOn', 0, 0, '0', '', '', '', '', '', 'X1'),
       (11, 4, 5, 170, 150, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'NFC read', 'btnNfcRead', 0, 0, '0', '', '', '', '', '', 'X1'),
       (11, 5, 5, 320, 150, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'NFC write', 'btnNfcWrite', 0, 0, '0', '', '', '', '', '', 'X1'),
       (11, 6, 5, 20, 230, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Scan', 'btnScan', 0, 0, '0', '', '', '', '', '', 'X1'),
       (11, 7, 5, 170, 230, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Scan on', 'btnScanOn', 0, 0, '0', '', '', '', '', '', 'X1');

-- NFC on: connects to the adapter; NDEF messages go to VAR(201). Label 1 shows 'NFC on'.
-- N_(3) (form event): reads the text of record 1 of the message into TVAR(2), shows it in label 1.
-- NFC read: tag type into TVAR(1), 8 bytes from block 0 into TVAR(2); label 1 shows 'type:data'.
-- NFC write: builds an NDEF text message ('en', 'written by form 11') into TVAR(1) and writes it to
-- the tag (publish type 2), writes 'WXYZ' into block 1 of the ISO15693 tag; label 1 shows 'written'.
-- Scan: opens the Honeywell scanner, then scans once into the scan field (control 2); on a device
-- without one, the open step fails and the scan step reports the scanner is not connected.
-- Scan on: sets up the broadcast scanner (action 'com.example.SCAN', extras 'barcode' and 'type')
-- with continuous scanning into the scan field (control 2) and TVAR(1); label 1 shows 'scanning'.
-- S_(6) (form event): label 1 shows 'scanned ' and the barcode in control 2, ' type ' and TVAR(1).
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (11, 3, 'X1', 1, 550, 1, 'VAR(201)'),
       (11, 3, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || '''NFC on'''),
       (11, -2, 'N_(3)', 1, 554, 1, 'VAR(201)' || char(2) || '3' || char(2) || '1' || char(2) || 'TVAR(1)' || char(2) || 'TVAR(2)' || char(2) || 'TVAR(3)'),
       (11, -2, 'N_(3)', 2, 88, 2, 'CTRL(1)' || char(2) || 'TVAR(2)'),
       (11, 4, 'X1', 1, 555, 1, 'TVAR(1)'),
       (11, 4, 'X1', 2, 556, 2, 'TVAR(1)' || char(2) || '2' || char(2) || '0' || char(2) || '8' || char(2) || 'TVAR(2)' || char(2) || '0'),
       (11, 4, 'X1', 3, 88, 3, 'CTRL(1)' || char(2) || 'TVAR(1) || '':'' || TVAR(2)'),
       (11, 5, 'X1', 1, 553, 1, '1' || char(2) || '''''' || char(2) || 'TVAR(1)' || char(2) || '3' || char(2) || '''en''' || char(2) || '''written by form 11''' || char(2) || ''''''),
       (11, 5, 'X1', 2, 552, 2, '1' || char(2) || '2' || char(2) || 'TVAR(1)'),
       (11, 5, 'X1', 3, 557, 3, '3' || char(2) || '1' || char(2) || '''WXYZ''' || char(2) || '0'),
       (11, 5, 'X1', 4, 88, 4, 'CTRL(1)' || char(2) || '''written'''),
       (11, 6, 'X1', 1, 422, 1, ''),
       (11, 6, 'X1', 2, 426, 2, 'CTRL(2)' || char(2) || 'TVAR(1)' || char(2) || '1000' || char(2) || '1'),
       (11, 7, 'X1', 1, 358, 1, ''),
       (11, 7, 'X1', 2, 365, 2, '1' || char(2) || '''com.example.SCAN''' || char(2) || '''barcode''' || char(2) || '''type'''),
       (11, 7, 'X1', 3, 470, 3, 'CTRL(2)' || char(2) || 'TVAR(1)'),
       (11, 7, 'X1', 4, 88, 4, 'CTRL(1)' || char(2) || '''scanning'''),
       (11, -2, 'S_(6)', 1, 88, 1, 'CTRL(1)' || char(2) || '''scanned '' || CTRL(2) || '' type '' || TVAR(1)');
