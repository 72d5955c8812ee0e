-- Scripts with blocks and dialogs on form 1 (right column). Opcodes: 88 sets variables, 31 if,
-- 25 else, 32 end if, 75 while, 76 end while, 72 break, 5 message box (message, title),
-- 35 choice list (target, items; the target gets the item's number from 1, 0 if cancelled).
-- Label 21 shows what the open event computes; label 23 shows the choice of button 22 'Ask'.
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (1, 21, 1, 330, 240, 140, 40, 1, '1', '20', '000000000', '-1', 21, '', 'lblSum', 0, 0, '0', '', '', '', '', '', ''),
       (1, 22, 5, 330, 290, 140, 60, 1, '1', '20', '000000000', '200200200', 22, 'Ask', 'btnAsk', 0, 0, '0', '', '', '', '', '', 'X1'),
       (1, 23, 1, 330, 360, 140, 40, 1, '1', '20', '000000000', '-1', 23, '', 'lblChoice', 0, 0, '0', '', '', '', '', '', '');

-- The open event (X13), after step 138: TVAR(1) sums i = TVAR(2) from 1 while i <= 10, breaking
-- out once the sum passes 5 (1 + 2 + 3 = 6, at i = 3); then LVAR(10) = 'big 6' if the sum is over
-- 5, else 'small', and label 21 shows LVAR(10) and i: 'big 6 at 3'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (1, -2, 'X13', 2, 88, 2, 'TVAR(1)' || char(2) || '0' || char(2) || 'TVAR(2)' || char(2) || '1'),
       (1, -2, 'X13', 3, 75, 3, 'TVAR(2) <= 10'),
       (1, -2, 'X13', 4, 88, 4, 'TVAR(1)' || char(2) || 'TVAR(1) + TVAR(2)'),
       (1, -2, 'X13', 5, 31, 5, 'TVAR(1) > 5'),
       (1, -2, 'X13', 6, 72, 6, ''),
       (1, -2, 'X13', 7, 32, 7, ''),
       (1, -2, 'X13', 8, 88, 8, 'TVAR(2)' || char(2) || 'TVAR(2) + 1'),
       (1, -2, 'X13', 9, 76, 9, ''),
       (1, -2, 'X13', 10, 31, 10, 'TVAR(1) > 5'),
       (1, -2, 'X13', 11, 88, 11, 'LVAR(10)' || char(2) || '''big '' || TVAR(1)'),
       (1, -2, 'X13', 12, 25, 12, ''),
       (1, -2, 'X13', 13, 88, 13, 'LVAR(10)' || char(2) || '''small'''),
       (1, -2, 'X13', 14, 32, 14, ''),
       (1, -2, 'X13', 15, 88, 15, 'CTRL(21)' || char(2) || 'LVAR(10) || '' at '' || TVAR(2)');

-- Clicking Ask: a message box, then a list of three fruits; the chosen number goes to LVAR(11)
-- and label 23 shows it with the fruit's name.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (1, 22, 'X1', 1, 5, 1, '''Choose a fruit next''' || char(2) || '''Ask'''),
       (1, 22, 'X1', 2, 35, 2, 'LVAR(11)' || char(2) || '''Apple''' || char(2) || '''Pear''' || char(2) || '''Orange'''),
       (1, 22, 'X1', 3, 88, 3, 'CTRL(23)' || char(2) || 'LVAR(11) || '' '' || CASE LVAR(11) WHEN 1 THEN ''Apple'' WHEN 2 THEN ''Pear'' WHEN 3 THEN ''Orange'' ELSE ''none'' END');
