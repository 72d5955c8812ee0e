package com.milerel.kclientlibv40;

import static com.milerel.kclientlibv40.ExampleProject.assertError;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/** Form 13 (example/form13.sql): HTTP and mail steps against an HTTP server and GreenMail on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CommsTest {

    CMyFormDlg form;
    HttpServer http;
    GreenMail mail;
    GreenMailUser bob;

    @Before
    public void openFormThirteen() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hello", exchange -> answer(exchange, "Hello HTTP"));
        http.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) {
                body.write(b);
            }
            answer(exchange, exchange.getRequestMethod() + ":" + body.toString("UTF-8"));
        });
        http.start();
        mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
        mail.start();
        bob = mail.setUser("bob@example.com", "bob", "secret");

        Intent thirteenth = ExampleProject.launch();
        ExampleProject.setVar(201, http.getAddress().getPort());
        ExampleProject.setVar(202, mail.getSmtp().getPort());
        ExampleProject.setVar(203, mail.getPop3().getPort());
        form = ExampleProject.openForm(thirteenth, 13);
    }

    private static void answer(HttpExchange exchange, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @After
    public void stopServers() {
        http.stop(0);
        mail.stop();
    }

    /** Clicks a button, then lets the main looper serve the job until the label shows expected, or 10 s pass. */
    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 10);
    }

    /** HTTP: op 279 GETs /hello (status and answer into targets), op 270 POSTs 'ping' to /echo; the label shows both. */
    @Test
    public void httpAnswersGoIntoTargets() throws Exception {
        assertEquals("200 Hello HTTP / POST:ping", click(2, "200 Hello HTTP / POST:ping"));
    }

    /**
     * Send then Read: ops 161/162/163 send Ann's message to GreenMail over SMTP; ops 164/165/348/166/
     * 169/349/167/168 read it back over POP3 (count, From, Subject, body) and delete it.
     */
    @Test
    public void mailSentIsReadBackWithItsFields() throws Exception {
        assertEquals("Sent", click(3, "Sent"));
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("Hello Bob", mail.getReceivedMessages()[0].getSubject());
        String expected = "1 | \"Ann\" <ann@example.com> | Hello Bob | Meet at noon";
        assertEquals(expected, click(4, expected));
        assertTrue(ScriptCommands.popSession == null);
        assertEquals(0, mail.getReceivedMessages().length);
    }

    /**
     * Read of a message whose subject is a Q encoded word and whose body is quoted-printable
     * (delivered straight into Bob's mailbox): the label shows both decoded.
     */
    @Test
    public void readDecodesQuotedPrintable() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("ann@example.com"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("bob@example.com"));
        message.setSubject("Ol\u00e1 Bob", "UTF-8");
        message.setText("Jantar \u00e0s oito", "UTF-8");
        message.saveChanges();
        assertEquals("quoted-printable", message.getEncoding());
        bob.deliver(message);
        String expected = "1 | ann@example.com | Ol\u00e1 Bob | Jantar \u00e0s oito";
        assertEquals(expected, click(4, expected).trim());
    }

    /** Share: op 611 starts a chooser for a message to bob@example.com. */
    @Test
    public void shareHandsTheMessageToTheMailApp() throws Exception {
        assertEquals("Shared", click(5, "Shared"));
        Intent chooser = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] { "bob@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello Bob", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Runs steps as ScriptCommands.loadJob builds them on form 13; returns the runner. */
    private BatchRunner run(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params);
    }

    /**
     * Connection refused: a GET (279) to a closed loopback port leaves -910 'Error in the request to
     * ...', location 1.3333; connecting to SMTP (161) there leaves -910, location 1.3334.
     */
    @Test
    public void closedPortSetsTheStepsErrorState() throws Exception {
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = gone.getLocalPort();
        gone.close();
        String s = "\u0002";
        String url = "http://127.0.0.1:" + port + "/x";
        assertError(run(new int[] { 279 }, "1" + s + "'" + url + "'" + s + "''" + s + "1" + s + "''" + s + "''" + s + "TVAR(1)"
                + s + "''" + s + "TVAR(2)" + s + "" + s + "5" + s + "''" + s + "''"),
                -910, "Error in the request to " + url + "!", "1.3333", 1);
        assertError(run(new int[] { 161 }, "'127.0.0.1'" + s + port + s + "''" + s + "''" + s + "0" + s + "5" + s + "''"),
                -910, "Error connecting to the SMTP server 127.0.0.1!", "1.3334", 1);
        assertTrue(ScriptCommands.smtpSession == null);
    }

    /**
     * Body (349) of a message whose attachment's name comes as RFC 2231 segments, the last one
     * ending its line: the whole name is reported and the file is saved under it.
     */
    @Test
    public void continuedAttachmentNameIsReadWhole() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File eml = new File(dir, "continued.eml");
        Files.write(eml.toPath(), ("From: ann@example.com\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain\r\n\r\nSee the file\r\n"
                + "--b1\r\nContent-Disposition: attachment;\r\n"
                + " filename*0*=UTF-8''quarterly%20;\r\n filename*1*=report.txt\r\n"
                + "Content-Type: text/plain; charset=us-ascii\r\n\r\nQ3\r\n--b1--\r\n").getBytes("US-ASCII"));
        File saved = new File(dir, "saved");
        String s = "\u0002";
        BatchRunner body = run(new int[] { 349 }, "'" + eml + "'" + s + "TVAR(1)" + s + "'" + saved + "'" + s + "TVAR(2)");
        assertEquals("quarterly report.txt", body.variables.m_variaveis[2]);
        assertTrue(new File(saved, "quarterly report.txt").isFile());
    }
}
