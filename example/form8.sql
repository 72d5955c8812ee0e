-- Form 8 (PAGIDJ 8, 'Ports'): TCP socket steps. Opcodes: 78 open a TCP connection in a socket slot
-- (slot 1..10, host, port, connect timeout in ms), 79 send data (slot, data, hex), 80 read (slot,
-- target, number of bytes (0: what has arrived), timeout in ms, hex), 81 close the slot. The peer's
-- port is the project variable VAR(200), set by whoever runs the form (PortStepTest's echo peer).
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (8, 1, 480, 800, 'Port steps', 0, 'Ports', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (8, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblReply', 0, 0, '0', '', '', '', '', '', ''),
       (8, 2, 5, 20, 80, 140, 60, 1, '1', '20', '000000000', '200200200', 2, 'Send', 'btnSend', 0, 0, '0', '', '', '', '', '', 'X1');

-- Send: connects socket 1 to 127.0.0.1:VAR(200), sends 'hello' and a line feed, reads the reply
-- (what arrives within 2 s) into TVAR(1), closes the socket and shows the reply in label 1.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (8, 2, 'X1', 1, 78, 1, '1' || char(2) || '''127.0.0.1''' || char(2) || 'VAR(200)' || char(2) || '2000'),
       (8, 2, 'X1', 2, 79, 2, '1' || char(2) || '''hello'' || char(10)' || char(2) || '0'),
       (8, 2, 'X1', 3, 80, 3, '1' || char(2) || 'TVAR(1)' || char(2) || '0' || char(2) || '2000' || char(2) || '0'),
       (8, 2, 'X1', 4, 81, 4, '1'),
       (8, 2, 'X1', 5, 88, 5, 'CTRL(1)' || char(2) || 'TVAR(1)');
