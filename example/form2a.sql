-- Form 2 (PAGIDJ 2, 480 x 800, not the first form): more controls. Its open event X13 runs
-- step 138 (loads the controls' data), then the draw steps below.
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (2, 1, 480, 800, 'Second form', 0, 'More controls', 0, '255255255', '', '', 1, 0, 'X13', 0, 0, 0, 0, '0');

-- PGDTIP 10 shape: PGDSTP the shape (1 line, 3 ellipse, 4 circle, else rectangle), PGDFCR the
-- border colour, PGDBCR the fill colour (negative: unfilled), PGDLHG the border width, PGDLNS the
-- line style (2 dashed, 3 dotted, 4 dash-dot, else solid), PGDRDC 1 rounded corners with PGDCRP
-- (PGDCRL in the second layout) the radius, PGDACL the sides drawn ('1111' left, top, right,
-- bottom; empty: all).
-- PGDTIP 7 drawing surface: PGDBCR the background under the drawing; the draw steps paint on it.
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDFCR, PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDLHG, PGDLNS, PGDRDC, PGDCRP,
    PGDCRL, PGDACL, PGDEVN, PGDBDR)
VALUES (2, 10, 10, 20, 20, 440, 100, 1, '1', '14', '000000000',
    '000000255', '255255000', 10, '', 'shpFrame', 0, 0, '2', '3', '1', '1', '12',
    '12', '', '', '0'),
       (2, 7, 7, 20, 130, 440, 150, 1, '1', '14', '000000000',
    '000000000', '255255255', 7, '', 'drwSketch', 0, 0, '0', '', '', '', '',
    '', '', '', '0');

-- Scripts of form 2's open event (control -2, X13): step 138, then on the drawing surface
-- (CTRL(7), design units of the control) op 181 a rectangle (x1, y1, x2, y2, frame colour,
-- frame width, fill 1, fill colour) and op 14 a line (x1, y1, x2, y2, in the pen colour, black,
-- and the last frame width as pen width).
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (2, -2, 'X13', 1, 138, 1, ''),
       (2, -2, 'X13', 2, 181, 2, 'CTRL(7)' || char(2) || '10' || char(2) || '10' || char(2) || '150'
           || char(2) || '100' || char(2) || '''000000255''' || char(2) || '2' || char(2) || '1'
           || char(2) || '''255000000'''),
       (2, -2, 'X13', 3, 14, 3, 'CTRL(7)' || char(2) || '200' || char(2) || '75' || char(2) || '420'
           || char(2) || '75');
