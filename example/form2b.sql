-- A picture control (PGDTIP 11) on form 2 showing an image file of the project.
-- PGDLEP is an expression giving the image file: a bare file name is looked for in the project's
-- resource folder, <data folder>/<project name>.KIU (here Example.KIU/picture.png: place a PNG
-- there); a name with a '/' is used as it is; PGDPTH (an expression too, empty here) is a base
-- folder put before the name instead. PGDSTP is how the image is drawn: 2 stretched to the box,
-- 3 fitted (aspect kept, centred; the rest filled with PGDBCR), 4 centred at its own size,
-- 5 zoomable. PGDTXT is a text drawn over the image (PGDFNC its colour, PGDJTF 1..9 its place),
-- PGDIM2 an image shown while pressed (PGDBDE 3), PGDEVN X1/X18 its click/long-click events.
INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDJTF, PGDEVN, PGDLEP, PGDPTH, PGDIM2,
    PGDBDE, PGDBDR, PGDADS)
VALUES (2, 11, 11, 20, 290, 210, 200, 1, '1', '14', '000000000',
    '255255255', 11, '', 'picLogo', 0, 0, '3', '2', '', '''picture.png''', '', '',
    '0', '0', '0');
