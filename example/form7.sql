-- Form 7 (PAGIDJ 7, 'Device'): device, phone, location and image steps. Opcodes: 310 device
-- information (targets of the device id, manufacturer, model, Android version, API level, device
-- name, app version), 170 phone call (number, display name, mode: 1 opens the dialer, wait: 1
-- waits for the call), 201 SMS (number, text, mode: 1 opens the messaging app), 119 location
-- (latitude, longitude, altitude, accuracy targets, timeout ms, maximum age ms of a known fix),
-- 329 resize an image (file, width, height, file to save), 247 rotate an image (file, degrees
-- clockwise, file to save), 188 an image's size (file, width target, height target). Call needs
-- CALL_PHONE and Where ACCESS_FINE_LOCATION (asked for when missing). Label 1 shows each result.
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (7, 1, 480, 800, 'Device steps', 0, 'Device', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (7, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblDevice', 0, 0, '0', '', '', '', '', '', ''),
       (7, 2, 5, 20, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Info', 'btnInfo', 0, 0, '0', '', '', '', '', '', 'X1'),
       (7, 3, 5, 170, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 3, 'Call', 'btnCall', 0, 0, '0', '', '', '', '', '', 'X1'),
       (7, 4, 5, 320, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 4, 'SMS', 'btnSms', 0, 0, '0', '', '', '', '', '', 'X1'),
       (7, 5, 5, 20, 160, 140, 60, 1, '1', '20', '000000000', '200200200', 5, 'Where', 'btnWhere', 0, 0, '0', '', '', '', '', '', 'X1'),
       (7, 6, 5, 170, 160, 140, 60, 1, '1', '20', '000000000', '200200200', 6, 'Image', 'btnImage', 0, 0, '0', '', '', '', '', '', 'X1');

-- Info: LVAR(1..7) = device id, manufacturer, model, Android version, API level, device name, app
-- version; label 1 shows '<manufacturer> <model> API <level>'.
-- Call: opens the dialer with 555123 (mode 1, no wait); label 1 shows 'dialled 555123'.
-- SMS: opens the messaging app for 555123 with 'Hello SMS' (mode 1); label 1 shows 'sms to 555123'.
-- Where: LVAR(10..13) = latitude, longitude, altitude, accuracy (timeout 2000 ms, a known fix up
-- to 60000 ms old is used); label 1 shows '<latitude>, <longitude>' (e.g. '41.15, -8.61').
-- Image: LVAR(20) = the project folder <project>.KIU (as form5.sql's Backup builds it); its
-- picture.png (40 x 20) is resized to 20 x 10 into small.png, which is turned 90 degrees into
-- turned.png, whose size goes to LVAR(21) x LVAR(22); label 1 shows '10 x 20'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (7, 2, 'X1', 1, 310, 1, 'LVAR(1)' || char(2) || 'LVAR(2)' || char(2) || 'LVAR(3)' || char(2) || 'LVAR(4)' || char(2) || 'LVAR(5)' || char(2) || 'LVAR(6)' || char(2) || 'LVAR(7)'),
       (7, 2, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || 'LVAR(2) || '' '' || LVAR(3) || '' API '' || LVAR(5)'),
       (7, 3, 'X1', 1, 170, 1, '''555123''' || char(2) || '''Office''' || char(2) || '1' || char(2) || '0'),
       (7, 3, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || '''dialled 555123'''),
       (7, 4, 'X1', 1, 201, 1, '''555123''' || char(2) || '''Hello SMS''' || char(2) || '1'),
       (7, 4, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || '''sms to 555123'''),
       (7, 5, 'X1', 1, 119, 1, 'LVAR(10)' || char(2) || 'LVAR(11)' || char(2) || 'LVAR(12)' || char(2) || 'LVAR(13)' || char(2) || '2000' || char(2) || '0'),
       (7, 5, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || 'LVAR(10) || '', '' || LVAR(11)'),
       (7, 6, 'X1', 1, 88, 1, 'LVAR(20)' || char(2) || 'replace((Select file From pragma_database_list Where name = ''main''), ''.db'', ''.KIU'')'),
       (7, 6, 'X1', 2, 329, 2, 'LVAR(20) || ''/picture.png''' || char(2) || '20' || char(2) || '10' || char(2) || 'LVAR(20) || ''/small.png'''),
       (7, 6, 'X1', 3, 247, 3, 'LVAR(20) || ''/small.png''' || char(2) || '90' || char(2) || 'LVAR(20) || ''/turned.png'''),
       (7, 6, 'X1', 4, 188, 4, 'LVAR(20) || ''/turned.png''' || char(2) || 'LVAR(21)' || char(2) || 'LVAR(22)'),
       (7, 6, 'X1', 5, 88, 5, 'CTRL(1)' || char(2) || 'LVAR(21) || '' x '' || LVAR(22)');
