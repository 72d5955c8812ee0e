-- Form 13 (PAGIDJ 13, 'Comms'): HTTP and mail steps against servers on 127.0.0.1, whose ports are
-- the project variables VAR(201) (HTTP), VAR(202) (SMTP) and VAR(203) (POP3), set by whoever runs
-- the form (CommsTest's servers). Opcodes: 279 an HTTP request (method 1 GET .. 5 HEAD, URL,
-- headers, payload type, payload, payload file, answer target, answer file, status target, answer
-- headers target, timeout (s), user, password), 270 a web-service request (URL, request text: POST,
-- answer target, content type, SOAPAction, timeout, status target, user, password); 161 connect to
-- an SMTP server (server, port, user, password, security, timeout, EHLO name), 162 send a message
-- (sender name, sender address, To, Cc, Bcc, subject, body, attachments), 163 close the SMTP
-- session; 164 connect to a POP3 server (server, port, user, password, security, timeout), 165 the
-- mailbox state (count target, size target), 348 message ids (number, id target, count target), 166
-- download a message to a file (number, file), 169 its headers (file, From, To, Cc, Subject, Date
-- targets), 349 its body (file, body target, attachment folder, names target), 167 delete a
-- message, 168 end the POP3 session; 611 hand a message to the phone's mail app (To, Cc, Bcc,
-- subject, body, attachments, chooser title).
INSERT INTO MFPAG (PAGIDJ, PAGFSC, PAGWDT, PAGHGT, PAGDSC, PAGFPG, PAGTIT, PAGPOS, PAGBCR, PAGIMG, PAGPTH,
    PAGHDD, PAGBIM, PAGEVN, PAGVSC, PAGHSC, PAGTBR, PAGSBR, PAGACL)
VALUES (13, 1, 480, 800, 'HTTP and mail steps', 0, 'Comms', 0, '255255255', '', '', 1, 0, '', 0, 0, 0, 0, '0');

INSERT INTO MFPGD (PGDIDJ, PGDIDC, PGDTIP, PGDXPS, PGDYPS, PGDWDT, PGDHGT, PGDHDD, PGDEDT, PGDFNS, PGDFNC,
    PGDBCR, PGDFOR, PGDTXT, PGDNOM, PGDPID, PGDPLN, PGDSTP, PGDIPT, PGDMXL, PGDOPT, PGDTX1, PGDTX0, PGDEVN)
VALUES (13, 1, 1, 20, 20, 440, 120, 1, '1', '16', '000000000', '-1', 1, '', 'lblComms', 0, 0, '0', '', '', '', '', '', ''),
       (13, 2, 5, 20, 160, 100, 60, 1, '1', '20', '000000000', '200200200', 2, 'HTTP', 'btnHttp', 0, 0, '0', '', '', '', '', '', 'X1'),
       (13, 3, 5, 130, 160, 100, 60, 1, '1', '20', '000000000', '200200200', 3, 'Send', 'btnSend', 0, 0, '0', '', '', '', '', '', 'X1'),
       (13, 4, 5, 240, 160, 100, 60, 1, '1', '20', '000000000', '200200200', 4, 'Read', 'btnRead', 0, 0, '0', '', '', '', '', '', 'X1'),
       (13, 5, 5, 350, 160, 100, 60, 1, '1', '20', '000000000', '200200200', 5, 'Share', 'btnShare', 0, 0, '0', '', '', '', '', '', 'X1');

-- HTTP: a GET of http://127.0.0.1:VAR(201)/hello (answer into TVAR(1), status into TVAR(2)), then a
-- POST of 'ping' to /echo (answer into TVAR(3)); label 1 shows '<status> <answer> / <echo answer>'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (13, 2, 'X1', 1, 279, 1, '1' || char(2) || '''http://127.0.0.1:'' || VAR(201) || ''/hello''' || char(2) || '''''' || char(2) || '1'
           || char(2) || '''''' || char(2) || '''''' || char(2) || 'TVAR(1)' || char(2) || '''''' || char(2) || 'TVAR(2)' || char(2) || ''
           || char(2) || '5' || char(2) || '''''' || char(2) || ''''''),
       (13, 2, 'X1', 2, 270, 2, '''http://127.0.0.1:'' || VAR(201) || ''/echo''' || char(2) || '''ping''' || char(2) || 'TVAR(3)' || char(2) || '''text/plain'''
           || char(2) || '''''' || char(2) || '5' || char(2) || '' || char(2) || '''''' || char(2) || ''''''),
       (13, 2, 'X1', 3, 88, 3, 'CTRL(1)' || char(2) || 'TVAR(2) || '' '' || TVAR(1) || '' / '' || TVAR(3)');

-- Send: connects to the SMTP server at 127.0.0.1:VAR(202), sends Ann's message 'Hello Bob' to Bob
-- and closes the session; label 1 shows 'Sent'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (13, 3, 'X1', 1, 161, 1, '''127.0.0.1''' || char(2) || 'VAR(202)' || char(2) || '''''' || char(2) || '''''' || char(2) || '0'
           || char(2) || '5' || char(2) || '''''' ),
       (13, 3, 'X1', 2, 162, 2, '''Ann''' || char(2) || '''ann@example.com''' || char(2) || '''Bob <bob@example.com>''' || char(2) || ''''''
           || char(2) || '''''' || char(2) || '''Hello Bob''' || char(2) || '''Meet at noon''' || char(2) || ''''''),
       (13, 3, 'X1', 3, 163, 3, ''),
       (13, 3, 'X1', 4, 88, 4, 'CTRL(1)' || char(2) || '''Sent''');

-- Read: logs in to the POP3 server at 127.0.0.1:VAR(203) as bob/secret, reads the mailbox state
-- (TVAR(1) messages) and the message ids (TVAR(3), count TVAR(4)), downloads message 1 to
-- <project>.KIU/mail1.eml, reads its From (TVAR(5)), To (TVAR(6)) and Subject (TVAR(7)) and its
-- body (TVAR(8)), deletes it and ends the session; label 1 shows
-- '<count> | <from> | <subject> | <body>'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (13, 4, 'X1', 1, 88, 1, 'LVAR(1)' || char(2) || 'replace((Select file From pragma_database_list Where name = ''main''), ''.db'', ''.KIU'') || ''/mail1.eml'''),
       (13, 4, 'X1', 2, 164, 2, '''127.0.0.1''' || char(2) || 'VAR(203)' || char(2) || '''bob''' || char(2) || '''secret''' || char(2) || '0' || char(2) || '5'),
       (13, 4, 'X1', 3, 165, 3, 'TVAR(1)' || char(2) || 'TVAR(2)'),
       (13, 4, 'X1', 4, 348, 4, '0' || char(2) || 'TVAR(3)' || char(2) || 'TVAR(4)'),
       (13, 4, 'X1', 5, 166, 5, '1' || char(2) || 'LVAR(1)'),
       (13, 4, 'X1', 6, 169, 6, 'LVAR(1)' || char(2) || 'TVAR(5)' || char(2) || 'TVAR(6)' || char(2) || '' || char(2) || 'TVAR(7)' || char(2) || ''),
       (13, 4, 'X1', 7, 349, 7, 'LVAR(1)' || char(2) || 'TVAR(8)' || char(2) || '''''' || char(2) || ''),
       (13, 4, 'X1', 8, 167, 8, '1'),
       (13, 4, 'X1', 9, 168, 9, ''),
       (13, 4, 'X1', 10, 88, 10, 'CTRL(1)' || char(2) || 'TVAR(1) || '' | '' || TVAR(5) || '' | '' || TVAR(7) || '' | '' || TVAR(8)');

-- Share: hands a message for bob@example.com to the phone's mail app (a chooser titled 'Mail');
-- label 1 shows 'Shared'.
INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTORD, ACTACT, ACTIDA, ACTPAR)
VALUES (13, 5, 'X1', 1, 611, 1, '''bob@example.com''' || char(2) || '''''' || char(2) || '''''' || char(2) || '''Hello Bob''' || char(2) || '''Meet at noon'''
           || char(2) || '''''' || char(2) || '''Mail'''),
       (13, 5, 'X1', 2, 88, 2, 'CTRL(1)' || char(2) || '''Shared''');
