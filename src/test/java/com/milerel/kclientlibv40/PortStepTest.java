package com.milerel.kclientlibv40;

import static com.milerel.kclientlibv40.ExampleProject.assertError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Form 8 (example/form8.sql): TCP socket steps against an echo peer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PortStepTest {

    CMyFormDlg form;
    ServerSocket peer;
    volatile String received;

    @Before
    public void openFormEight() throws Exception {
        peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            try (Socket s = peer.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                received = in.readLine();
                OutputStream out = s.getOutputStream();
                out.write(("echo:" + received).getBytes("ISO-8859-1"));
                out.flush();
                in.read(); // waits for the client to close
            } catch (Exception ignored) {
            }
        });
        echo.setDaemon(true);
        echo.start();

        Intent eighth = ExampleProject.launch();
        ExampleProject.setVar(200, peer.getLocalPort());
        form = ExampleProject.openForm(eighth, 8);
    }

    @After
    public void stopPeer() throws Exception {
        peer.close();
    }

    /** Clicks a button, then lets the main looper serve the job until the label shows expected, or 5 s pass. */
    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 5);
    }

    /** Send: ops 78/79/80/81 connect to 127.0.0.1:VAR(200), send 'hello', read the echo, close; the label shows it. */
    @Test
    public void sendShowsTheEchoedReply() throws Exception {
        assertEquals("echo:hello", click(2, "echo:hello"));
        assertEquals("hello", received);
        assertEquals(0, CDadosCarregados.printerTypes[0]);
        assertTrue(CDadosCarregados.printerSockets[0] == null);
    }

    /** Runs steps as ScriptCommands.loadJob builds them on form 8; returns the runner. */
    private BatchRunner run(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params);
    }

    /**
     * Error paths: connecting (78) to a closed loopback port leaves -910 'Unable to connect to
     * 127.0.0.1:port', location 1.3222 and the step's code; sending (79) through a slot that is not
     * connected leaves -912, location 1.3228.
     */
    @Test
    public void closedPortAndUnconnectedSlotSetTheStepsErrorState() throws Exception {
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = gone.getLocalPort();
        gone.close();
        String s = "\u0002";
        assertError(run(new int[] { 78 }, "1" + s + "'127.0.0.1'" + s + port + s + "2000"),
                -910, "Unable to connect to 127.0.0.1:" + port, "1.3222", 1);
        assertEquals(0, CDadosCarregados.printerTypes[0]);
        assertError(run(new int[] { 81, 79 }, "3", "3" + s + "'x'" + s + "0"),
                -912, "Socket 3 not connected!", "1.3228", 2);
    }

    /**
     * Opening a serial port (49, type 0) on a device path that doesn't exist fails with -910
     * 'Can't open port', location 1.3202, and creates no file there.
     */
    @Test
    public void missingSerialPathFailsAndCreatesNothing() throws Exception {
        File missing = new File(CDadosCarregados.appPath, "ttyMissing0");
        String s = "\u0002";
        assertError(run(new int[] { 49 }, "1" + s + "0" + s + "'" + missing.getPath() + "'"),
                -910, "Can't open port " + missing.getPath(), "1.3202", 1);
        assertTrue(!missing.exists());
    }
}
