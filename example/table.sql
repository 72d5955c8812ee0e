-- A table control (PGDTIP 9) on form 1 that shows the rows of the project table Fruit.
CREATE TABLE Fruit (name NTEXT, price NTEXT);
INSERT INTO Fruit (name, price) VALUES ('Apple', '1.20'), ('Pear', '0.90'), ('Orange', '1.50');

-- Control 9: PGDTOS 2 reads its rows from the tables named by its MFPTD columns (PTDIDP table,
-- PTDSCI column); PGDSHD 1 shows a header row (PGDSFS font size, PGDSFC text colour,
-- PGDSFP style, PGDSBC header colour); PGDBCR is the background colour.
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDTOS, PGDSQA, PGDFVR, PGDFLT, PGDORB,
    PGDSHD, PGDSFS, PGDSFC, PGDSFP, PGDSBC, PGDADS, PGDSGL, PGDEVN)
VALUES (1, 9, 9, 20, 630, 440, 160, 1, '1', '20', '000000000', '255255255', 8, '', 'tblFruit', 0, 0, '0',
    '2', '', '', '', '', '1', '16', '000000000', '0', '200200200', '0', '1', '');

-- Its columns, in PTDORD order: title (PTDTXT), width (PTDWDT), type (PTDIPT 1 text), alignment
-- (PTDALI 1 left, 3 right), visible (PTDVSB); PTDVAR/PTDLVR -1 link no variable.
INSERT INTO MFPTD (PTDIDC, PTDORD, PTDPAR, PTDLBL, PTDTXT, PTDWDT, PTDIPT, PTDMXL, PTDALI, PTDVSB,
    PTDVAR, PTDLVR, PTDCAL, PTDRND, PTDSFX, PTDIDP, PTDSCI)
VALUES (9, 1, 0, 'Name', 'Name', 260, 1, '', 1, 1, -1, -1, 0, '', '', 'Fruit', 'name'),
       (9, 2, 0, 'Price', 'Price', 160, 1, '', 3, 1, -1, -1, 0, '', '', 'Fruit', 'price');
