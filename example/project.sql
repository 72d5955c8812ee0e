-- The example project: one form with a control of each input type. Colours are RRRGGGBBB
-- (decimal, 3 digits each); a negative colour is transparent.
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (1, 1, 480, 800, 'First form', 1, 'Example', 0, '255255255', '', '', 1, 0, 'X13', 0, 0, 0, 0, '0');

-- PGDTIP: 1 label, 2 edit field, 3 check box, 4 radio group, 5 button, 6 combo box, 8 list;
-- PGDEVN lists the events of a control that run its scripts (STX-separated); PGDBDR 1 draws the
-- framed edit box
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN, PGDBDR)
VALUES (1, 1, 1, 20, 20, 200, 40, 1, '1', '20', '000000000', '-1', 1, 'Name:', 'lblName', 0, 0, '0', '', '', '', '', '', '', '0'),
       (1, 2, 2, 20, 70, 300, 50, 1, '1', '20', '000000000', '255255255', 2, '', 'edtName', 0, 0, '0', '1', '20', '', '', '', '', '1'),
       (1, 3, 3, 20, 140, 300, 50, 1, '1', '20', '000000000', '-1', 3, 'Member', 'chkMember', 0, 0, '0', '', '', '', 'Y', 'N', '', '0'),
       (1, 4, 4, 20, 200, 300, 100, 1, '1', '20', '000000000', '-1', 4, 'Size', 'optSize', 0, 0, '1', '', '', '2', '', '', '', '0'),
       (1, 6, 6, 20, 320, 300, 50, 1, '1', '20', '000000000', '255255255', 5, '', 'cboColour', 0, 0, '0', '', '', '2', '', '', '', '0'),
       (1, 8, 8, 20, 390, 300, 150, 1, '1', '20', '000000000', '255255255', 6, '', 'lstFruit', 0, 0, '0', '', '', '2', '', '', '', '0'),
       (1, 5, 5, 20, 560, 200, 60, 1, '1', '20', '000000000', '200200200', 7, 'Save', 'btnSave', 0, 0, '0', '', '', '', '', '', 'X1', '0');

-- The options of the radio group (4), the combo box (6) and the list (8): value, caption, order
INSERT INTO MFPGR (PGRIDJ, PGRIDC, PGRRSP, PGRSCR, PGRPOS)
VALUES (1, 4, 'S', 'Small', 1), (1, 4, 'L', 'Large', 2),
       (1, 6, 'R', 'Red', 1), (1, 6, 'G', 'Green', 2), (1, 6, 'B', 'Blue', 3),
       (1, 8, 'A', 'Apple', 1), (1, 8, 'P', 'Pear', 2), (1, 8, 'O', 'Orange', 3);

-- Scripts: when the form opens (form event X13, control -2) step 138 loads the options above.
-- Clicking Save (control 5, event X1) sets the label (CTRL(1)) to a greeting built from
-- the edit field (CTRL(2)). Step parameters are separated by char(2); op 88 sets variables.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (1, -2, 'X13', 1, 138, 1, ''),
       (1, 5, 'X1', 1, 88, 1, 'CTRL(1)' || char(2) || '''Hello '' || CTRL(2)');
