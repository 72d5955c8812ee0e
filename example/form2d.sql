-- A looper (PGDTIP 13) on form 2 that repeats a row of labels for each row of the project table
-- lprCityRows. The row's controls are the form's MFPGD rows whose PGDPID is the looper's id (13);
-- the looper creates one set of them per data row and binds them to the table's columns.
CREATE TABLE lprCityRows (city NTEXT, country NTEXT);
INSERT INTO lprCityRows (city, country) VALUES ('Lisbon', 'Portugal'), ('Oslo', 'Norway'), ('Quito', 'Ecuador');

-- Control 13: PGDTOS 2 reads its rows from the table named by its MFPTD columns (PTDIDP table,
-- PTDSCI column); PGDLOP 1 is a vertical grid of PGDNCP columns, each cell PGDCWP wide and PGDCHP
-- high; PGDBCR is the background colour; PGDSLT 3 paints the selected row in PGDSRB.
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDEVN, PGDTOS, PGDSQA, PGDORB, PGDFLT,
    PGDFVR, PGDIDP, PGDDBP, PGDLOP, PGDCWP, PGDCHP, PGDNCP, PGDSRB, PGDSLT)
VALUES (2, 13, 13, 20, 500, 440, 280, 1, '1', '20', '000000000',
    '240240240', 20, '', 'lprCity', 0, 0, '0', '', '2', '', '', '',
    '', 0, '', '1', '440', '70', '1', '255200000', '3');

-- The row: two labels (PGDPID 13), placed within the row's cell.
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (2, 131, 1, 10, 10, 250, 50, 1, '1', '20', '000000000', '-1', 21, '', 'lprCityName', 13, 0, '0', '', '', '', '', '', ''),
       (2, 132, 1, 270, 10, 160, 50, 1, '1', '16', '000000000', '-1', 22, '', 'lprCityCountry', 13, 0, '0', '', '', '', '', '', '');

-- The looper's columns, in PTDORD order: the value of column PTDSCI of table PTDIDP goes to the
-- row's control named in PTDTCT (CTRL(id)); PTDTPR > 0 would round it to that many decimals.
INSERT INTO MFPTD (PTDIDC, PTDORD, PTDPAR, PTDLBL, PTDTXT, PTDWDT, PTDIPT, PTDMXL, PTDALI, PTDVSB,
    PTDVAR, PTDLVR, PTDCAL, PTDRND, PTDSFX, PTDIDP, PTDSCI, PTDTCT, PTDTPR, PTDIND)
VALUES (13, 1, 0, 'City', 'City', 0, 1, '', 1, 1, -1, -1, 0, '', '', 'lprCityRows', 'city', 'CTRL(131)', '0', 1),
       (13, 2, 0, 'Country', 'Country', 0, 1, '', 1, 1, -1, -1, 0, '', '', 'lprCityRows', 'country', 'CTRL(132)', '0', 2);
