-- A numeric keypad on form 1 (right column): clicking 'Key' (24) runs step 39, which opens the
-- numeric keypad (CTeclNum) for edit field 2 with a maximum of 100 and no decimals. Its tokens:
-- layout (2 numeric, 3/4/5 date/time/both, else text), minimum, maximum, decimals, destination,
-- password, caps, focus, x %, y %, negative, mask/initial text, title, multi-line. The value
-- typed goes to the field (kept within the limits); a cancel sets the error state, which step
-- 368 (if error) turns into LVAR(12) = 'cancelled'.
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (1, 24, 5, 330, 420, 140, 60, 1, '1', '20', '000000000', '200200200', 24, 'Key', 'btnKey', 0, 0, '0', '', '', '', '', '', 'X1');

INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (1, 24, 'X1', 1, 39, 1, '2' || char(2) || '' || char(2) || '100' || char(2) || '0' || char(2) || 'CTRL(2)'
           || char(2) || '0' || char(2) || '0' || char(2) || '0' || char(2) || '50' || char(2) || '50'
           || char(2) || '0' || char(2) || '''''' || char(2) || '''Amount''' || char(2) || '0'),
       (1, 24, 'X1', 2, 368, 2, ''),
       (1, 24, 'X1', 3, 88, 3, 'LVAR(12)' || char(2) || '''cancelled'''),
       (1, 24, 'X1', 4, 369, 4, '');
