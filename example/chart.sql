-- A pie chart on form 1 (right column) of a small project table.
CREATE TABLE Sales (month NTEXT, amount INT);
INSERT INTO Sales (month, amount) VALUES ('Jan', 120), ('Feb', 80), ('Mar', 150);

-- PGDTIP 12 chart: PGDSTP chart type (1 pie, 2 bar, 3 line), PGDTOS 2 = rows of the table PGDCTB,
-- PGDCCL the label column, PGDSFD the value column, PGDTPC the colour column (empty: default
-- colours), PGDTXT the title, PGDFNS title font size, PGDSFS tick/legend font size, PGDFNC text
-- colour, PGDBCR background, PGDSGL 2 shows range grid lines (bar/line). The form's open event
-- (step 138) loads the data. (A bar chart, PGDSTP 2, this narrow draws no grid at mdpi.)
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDEVN, PGDTOS, PGDCTB, PGDCCL, PGDSFD,
    PGDTPC, PGDSFS, PGDSGL)
VALUES (1, 12, 12, 330, 20, 140, 200, 1, '1', '14', '000000000',
    '255255255', 8, 'Sales', 'chtSales', 0, 0, '1', '', '2', 'Sales', 'month', 'amount',
    '', '10', '2');
