-- Bluetooth discovery on form 1: the form event S_(15) runs for each device found (op 577 puts its
-- address, name and bonded flag into the step's targets, here TVAR(1..3)); it shows them in label 1.
UPDATE MFPAG SET PAGEVN = PAGEVN || char(2) || 'S_(15)' WHERE PAGIDJ = 1;
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (1, -2, 'S_(15)', 1, 88, 9151, 'CTRL(1)' || char(2) || 'TVAR(2) || '' '' || TVAR(1) || '' '' || TVAR(3)');
