-- Form 15 (PAGIDJ 15, 'Bluetooth'): Bluetooth pairing, a Bluetooth serial port and Mifare Classic
-- tag steps. Opcodes: 579 pair with a device (address; waits until the bond ends), 580 read its
-- pairing state (address, target: 1 paired, 0 not), 49 open a port (port 1..40, type 2: Bluetooth,
-- device address), 50 write to it (port, data, hex), 51 read from it (port, target, number of
-- bytes (0: what has arrived), timeout in ms, hex), 53 close it, 550 connect to the NFC adapter,
-- 555 read the tag type (1: Mifare Classic), 556 read tag data (tag type, option 2: data, first
-- block, byte count, target, hex), 557 write tag data (tag type, first block, data, unescape),
-- 88 set targets. The device address is the literal '00:11:22:33:AA:BB'.
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (15, 1, 480, 800, 'Bluetooth steps', 0, 'Bluetooth', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (15, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblResult', 0, 0, '0', '', '', '', '', '', ''),
       (15, 2, 5, 20, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Pair', 'btnPair', 0, 0, '0', '', '', '', '', '', 'X1'),
       (15, 3, 5, 170, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'State', 'btnState', 0, 0, '0', '', '', '', '', '', 'X1'),
       (15, 4, 5, 320, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Port', 'btnPort', 0, 0, '0', '', '', '', '', '', 'X1'),
       (15, 5, 5, 20, 160, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'NFC on', 'btnNfcOn', 0, 0, '0', '', '', '', '', '', 'X1'),
       (15, 6, 5, 170, 160, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Mifare write', 'btnMfWrite', 0, 0, '0', '', '', '', '', '', 'X1'),
       (15, 7, 5, 320, 160, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Mifare read', 'btnMfRead', 0, 0, '0', '', '', '', '', '', 'X1');

-- Pair: pairs with the device, reads its pairing state into TVAR(1); label 1 shows 'paired 1'.
-- State: reads the pairing state into TVAR(1); label 1 shows 'state 1' or 'state 0'.
-- Port: opens port 1 over Bluetooth to the device, sends 'ping' and a line feed, reads the answer
-- (what arrives within 2 s) into TVAR(1), closes the port; label 1 shows the answer.
-- NFC on: connects to the adapter; label 1 shows 'NFC on'.
-- Mifare write: writes 'MIFARE BLOCK 4!!' (16 bytes) into block 4 of the Mifare Classic tag;
-- label 1 shows 'written'.
-- Mifare read: tag type into TVAR(1), 16 bytes from block 4 into TVAR(2); label 1 shows 'type:data'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (15, 2, 'X1', 1, 579, 1, '''00:11:22:33:AA:BB'''),
       (15, 2, 'X1', 2, 580, 2, '''00:11:22:33:AA:BB''' || char(2) || 'TVAR(1)'),
       (15, 2, 'X1', 3, 88, 3, 'CTRL(1)' || char(2) || '''paired '' || TVAR(1)'),
       (15, 3, 'X1', 1, 580, 1, '''00:11:22:33:AA:BB''' || char(2) || 'TVAR(1)'),
       (15, 3, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || '''state '' || TVAR(1)'),
       (15, 4, 'X1', 1, 49, 1, '1' || char(2) || '2' || char(2) || '''00:11:22:33:AA:BB'''),
       (15, 4, 'X1', 2, 50, 2, '1' || char(2) || '''ping'' || char(10)' || char(2) || '0'),
       (15, 4, 'X1', 3, 51, 3, '1' || char(2) || 'TVAR(1)' || char(2) || '0' || char(2) || '2000' || char(2) || '0'),
       (15, 4, 'X1', 4, 53, 4, '1'),
       (15, 4, 'X1', 5, 88, 5, 'CTRL(1)' || char(2) || 'TVAR(1)'),
       (15, 5, 'X1', 1, 550, 1, 'VAR(201)'),
       (15, 5, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || '''NFC on'''),
       (15, 6, 'X1', 1, 557, 1, '1' || char(2) || '4' || char(2) || '''MIFARE BLOCK 4!!''' || char(2) || '0'),
       (15, 6, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || '''written'''),
       (15, 7, 'X1', 1, 555, 1, 'TVAR(1)'),
       (15, 7, 'X1', 2, 556, 2, 'TVAR(1)' || char(2) || '2' || char(2) || '4' || char(2) || '16' || char(2) || 'TVAR(2)' || char(2) || '0'),
       (15, 7, 'X1', 3, 88, 3, 'CTRL(1)' || char(2) || 'TVAR(1) || '':'' || TVAR(2)');
