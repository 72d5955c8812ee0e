-- An HTML viewer (PGDTIP 14) on form 2 that shows a page written inline in the project.
-- PGDTXT holds the page's HTML: the control writes it to the temp file
-- <appPath>/K_WEB_K_<form>_<control id>_TMP.html and loads it as file://<that file>.
-- PGDDFV could instead hold an address to load (left empty: no network).
-- PGDHDD 1 enabled, PGDEDT 1 active (takes touches), PGDBCR the background colour, PGDEVN the
-- page events X21/X22/X23 to notify (empty: none).
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDDFV, PGDEVN, PGDBDR)
VALUES (2, 14, 14, 250, 290, 210, 200, 1, '1', '14', '000000000', '255255255', 14,
    '<html><body><h1>Hello</h1><p>From form 2</p></body></html>', 'htmHello', 0, 0, '', '', '0');
