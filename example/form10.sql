-- Form 10 (PAGIDJ 10, 'Print'): printer steps and a barcode. Opcodes: 332 open a printer slot
-- (slot 1..10, type: 0 close, 1 TCP/IP, 2 UDP, 3 Bluetooth, 4 file; address; port; timeout in s;
-- append 1), 159 printer settings (slot that becomes the default, encoding: 1 UTF-8, 3 ISO-8859-1;
-- language: 1 ZPL, 2 EPL, 3 CPCL, 4 ESC/POS, 5 IR), 4 print (slot, 0 the default; data; kind:
-- 1 text; copies; ask between copies; target of the bytes sent), 368 if error .. 25 else .. 369
-- end, 309 draw a barcode (text, type: 9 EAN-13 of 12 digits, bar width, bar height, x, y, ratio,
-- control, file, colour, width, height, target; pixels of the control).
-- The layout is a ZPL label: three fixed lines and the customer's name from the edit field 2.
-- The TCP printer's port is the project variable VAR(200), set by whoever runs the form
-- (PrintTest's printer stand-in, stubs/printer/RawPrinter).
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (10, 1, 480, 800, 'Print steps', 0, 'Print', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (10, 1, 1, 20, 20, 440, 40, 1, '1', '20', '000000000', '-1', 1, '', 'lblPrint', 0, 0, '0', '', '', '', '', '', ''),
       (10, 2, 2, 20, 70, 300, 50, 1, '1', '20', '000000000', '255255255', 2, '', 'edtCustomer', 0, 0, '0', '1', '30', '', '', '', ''),
       (10, 3, 5, 20, 140, 140, 60, 1, '1', '20', '000000000', '200200200', 3, 'File', 'btnFile', 0, 0, '0', '', '', '', '', '', 'X1'),
       (10, 4, 5, 170, 140, 140, 60, 1, '1', '20', '000000000', '200200200', 4, 'Printer', 'btnPrinter', 0, 0, '0', '', '', '', '', '', 'X1'),
       (10, 6, 5, 320, 140, 140, 60, 1, '1', '20', '000000000', '200200200', 6, 'Barcode', 'btnBarcode', 0, 0, '0', '', '', '', '', '', 'X1');

-- The picture the barcode is drawn into: a drawing surface (PGDTIP 7), white.
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDFCR, PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDLHG, PGDLNS, PGDRDC, PGDCRP,
    PGDCRL, PGDACL, PGDEVN, PGDBDR)
VALUES (10, 5, 7, 20, 220, 440, 120, 1, '1', '14', '000000000',
    '000000000', '255255255', 5, '', 'drwBarcode', 0, 0, '0', '', '', '', '',
    '', '', '', '0');

-- File: LVAR(1) = the project folder; printer 1 is the file label.prn there, the label is printed
-- to it (bytes sent in TVAR(1)), the printer closed, and label 1 shows 'File <bytes>'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (10, 3, 'X1', 1, 88, 1, 'LVAR(1)' || char(2) || 'replace((Select file From pragma_database_list Where name = ''main''), ''.db'', ''.KIU'')'),
       (10, 3, 'X1', 2, 332, 2, '1' || char(2) || '4' || char(2) || 'LVAR(1) || ''/label.prn''' || char(2) || '' || char(2) || '' || char(2) || '0'),
       (10, 3, 'X1', 3, 4, 3, '1' || char(2)
           || '''^XA'' || char(13, 10) || ''^FO20,20^A0N,30,30^FDExample shop^FS'' || char(13, 10) || ''^FO20,60^A0N,30,30^FDCustomer: '' || CTRL(2) || ''^FS'' || char(13, 10) || ''^FO20,100^A0N,30,30^FDThank you^FS'' || char(13, 10) || ''^XZ'' || char(13, 10)'
           || char(2) || '1' || char(2) || '1' || char(2) || '0' || char(2) || 'TVAR(1)'),
       (10, 3, 'X1', 4, 332, 4, '1' || char(2) || '0'),
       (10, 3, 'X1', 5, 88, 5, 'CTRL(1)' || char(2) || '''File '' || TVAR(1)');

-- Printer: printer 2 becomes the default, in ISO-8859-1 and ZPL; it opens a TCP connection to
-- 127.0.0.1:VAR(200) (2 s). With no printer there, label 1 shows 'No printer'; else the label is
-- printed to the default printer, the connection closed and label 1 shows 'Printed <bytes>'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (10, 4, 'X1', 1, 159, 1, '2' || char(2) || '3' || char(2) || '1'),
       (10, 4, 'X1', 2, 332, 2, '2' || char(2) || '1' || char(2) || '''127.0.0.1''' || char(2) || 'VAR(200)' || char(2) || '2' || char(2) || '0'),
       (10, 4, 'X1', 3, 368, 3, ''),
       (10, 4, 'X1', 4, 88, 4, 'CTRL(1)' || char(2) || '''No printer'''),
       (10, 4, 'X1', 5, 25, 5, ''),
       (10, 4, 'X1', 6, 4, 6, '0' || char(2)
           || '''^XA'' || char(13, 10) || ''^FO20,20^A0N,30,30^FDExample shop^FS'' || char(13, 10) || ''^FO20,60^A0N,30,30^FDCustomer: '' || CTRL(2) || ''^FS'' || char(13, 10) || ''^FO20,100^A0N,30,30^FDThank you^FS'' || char(13, 10) || ''^XZ'' || char(13, 10)'
           || char(2) || '1' || char(2) || '1' || char(2) || '0' || char(2) || 'TVAR(1)'),
       (10, 4, 'X1', 7, 332, 7, '2' || char(2) || '0'),
       (10, 4, 'X1', 8, 88, 8, 'CTRL(1)' || char(2) || '''Printed '' || TVAR(1)'),
       (10, 4, 'X1', 9, 369, 9, '');

-- Barcode: the EAN-13 of 400638133393 (check digit 1), 2 px a module, 60 px high, at 10,10 of the
-- drawing surface 5; the writer's result (0) goes to TVAR(1) and label 1 shows 'Barcode 0'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (10, 6, 'X1', 1, 309, 1, '''400638133393''' || char(2) || '9' || char(2) || '2' || char(2) || '60' || char(2)
           || '10' || char(2) || '10' || char(2) || '0' || char(2) || 'CTRL(5)' || char(2) || '''''' || char(2)
           || '0' || char(2) || '0' || char(2) || '0' || char(2) || 'TVAR(1)'),
       (10, 6, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || '''Barcode '' || TVAR(1)');
