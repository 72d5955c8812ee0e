-- A button that opens a second form and uses the value it returns. Form 1's button 'Pick'
-- (control 20) runs op 1 (open a form and wait until it closes: the form's id, then the values of
-- its LVAR(0), LVAR(1) …) to open form 3 with LVAR(0) = 'Pear', then op 88 puts the value form 3
-- left in the project variable VAR(100) into the label CTRL(1).
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (1, 20, 5, 330, 560, 140, 60, 1, '1', '20', '000000000', '200200200', 20, 'Pick', 'btnPick', 0, 0, '0', '', '', '', '', '', 'X1');

-- Form 3 (PAGIDJ 3, small): its open event X13 shows LVAR(0) in the edit field (2); OK (3) stores
-- the edit field's value in VAR(100), then op 23 closes the form with RESULT_OK, returning the
-- value in the result's RESULT_VALUES too.
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (3, 1, 300, 240, 'Pick form', 0, 'Pick one', 0, '255255255', '', '', 1, 0, 'X13', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (3, 1, 1, 20, 20, 260, 40, 1, '1', '20', '000000000', '-1', 1, 'Fruit:', 'lblFruit', 0, 0, '0', '', '', '', '', '', ''),
       (3, 2, 2, 20, 70, 260, 50, 1, '1', '20', '000000000', '255255255', 2, '', 'edtFruit', 0, 0, '0', '1', '20', '', '', '', ''),
       (3, 3, 5, 20, 150, 120, 60, 1, '1', '20', '000000000', '200200200', 3, 'OK', 'btnOk', 0, 0, '0', '', '', '', '', '', 'X1');

INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (1, 20, 'X1', 1, 1, 1, '3' || char(2) || '''Pear'''),
       (1, 20, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || '''Picked '' || VAR(100)'),
       (3, -2, 'X13', 1, 88, 1, 'CTRL(2)' || char(2) || 'LVAR(0)'),
       (3, 3, 'X1', 1, 88, 1, 'VAR(100)' || char(2) || 'CTRL(2)'),
       (3, 3, 'X1', 2, 23, 2, 'CTRL(2)');
