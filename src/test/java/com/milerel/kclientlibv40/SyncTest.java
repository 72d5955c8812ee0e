package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import syncserver.SyncServer;

/** Form 9 (example/form9.sql): a synchronisation with the stand-in sync server (stubs/syncserver). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    CMyFormDlg form;
    SyncServer server;

    @Before
    public void openFormNine() throws Exception {
        File dir = Files.createTempDirectory("syncserver").toFile();
        File db = new File(dir, "server.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
                Statement st = c.createStatement()) {
            st.execute("Create Table SyncItem (ITMID INT, ITMNAM TEXT)");
            st.execute("Insert Into SyncItem Values (7, 'Seven'), (8, 'Ação')");
        }
        server = SyncServer.start(0, db);

        Intent ninth = ExampleProject.launch();
        ExampleProject.setVar(200, server.getPort());
        form = ExampleProject.openForm(ninth, 9);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Clicks a button, then lets the main looper serve the job until the label shows expected, or 10 s pass. */
    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 10);
    }

    private String localRows() {
        DbQuery q = new DbQuery(CDadosCarregados.mainDatabase);
        assertTrue(q.error, q.execute("Select ITMID, ITMNAM, M_SYN From SyncItem Order By ITMID"));
        StringBuilder rows = new StringBuilder();
        q.moveFirst();
        while (!q.isEof()) {
            rows.append(q.readString(0)).append(' ').append(q.readString(1)).append(' ').append(q.readString(2)).append(';');
            q.moveNext();
        }
        q.close();
        return rows.toString();
    }

    /** Sync: ops 244/118/401/330 against the server on VAR(200); the server's rows replace the local ones. */
    @Test
    public void syncBringsTheServersRows() throws Exception {
        assertEquals("1 Local N;", localRows());
        assertEquals("Synchronization done", click(2, "Synchronization done"));
        assertEquals("7 Seven Y;8 Ação Y;", localRows());
    }

    /**
     * Two syncs: the file left in ToPC goes to the server once (deleted once the server took it),
     * so its row comes back once; op 330 gives the date and time of the sync into LVAR(3), LVAR(4).
     */
    @Test
    public void twoSyncsSendAFileOnce() throws Exception {
        File sent = new File(CDadosCarregados.dataPath, "ToPC/rows.sinc");
        Files.write(sent.toPath(), "\u0002A\u0008SyncItem\u00089\u0008Nine\u0003".getBytes("UTF-8"));
        SimpleDateFormat clock = new SimpleDateFormat("yyyyMMddHHmmss");
        String before = clock.format(new Date());
        assertEquals("Synchronization done", click(2, "Synchronization done"));
        String at = form.CalculaExpressaoStr("LVAR(3)", new TempVars()) + form.CalculaExpressaoStr("LVAR(4)", new TempVars());
        assertTrue(at, before.compareTo(at) <= 0 && at.compareTo(clock.format(new Date())) <= 0);
        assertFalse(sent.exists());
        ((TextView) form.controls.findControl(1).getView()).setText("");
        assertEquals("Synchronization done", click(2, "Synchronization done"));
        assertEquals("7 Seven Y;8 Ação Y;9 Nine Y;", localRows());
    }

    /** Query: op 407 asks the server on VAR(200) an online query; its answer lands in TVAR(2), shown in label 1. */
    @Test
    public void queryAnswersFromTheServer() throws Exception {
        assertEquals("Ação", click(3, "Ação"));
        assertEquals("1 Local N;", localRows());
    }

    /** A request the server can't answer: op 407 leaves -910 with the server's error, location 1.3317; the target stays. */
    @Test
    public void queryTheServerRejectsSetsTheStepsErrorState() throws Exception {
        String s = "\u0002";
        BatchRunner runner = run(new int[] { 244, 118, 407 }, "9", "9" + s + "'SYNPRT'" + s + server.getPort(),
                "9" + s + "'Select X From Nowhere'" + s + "TVAR(2)");
        assertEquals(-910, runner.errorInfo.index);
        assertTrue(runner.errorInfo.name, runner.errorInfo.name.contains("Server error: ")
                && runner.errorInfo.name.contains("no such table: Nowhere"));
        assertEquals("1.3317", runner.errorInfo.value);
        assertEquals(3, runner.errorInfo.code);
    }

    /**
     * Runs steps as ScriptCommands.loadJob builds them on form 9, on a worker thread as a clicked
     * job runs (the sync shows its progress dialog through the main looper, served meanwhile).
     */
    private BatchRunner run(int[] opcodes, String... params) throws InterruptedException {
        BatchRunner runner = ExampleProject.runner(form, opcodes, params);
        Thread job = new Thread(() -> runner.run(false));
        job.start();
        for (int i = 0; i < 1000 && job.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            job.join(10);
        }
        return runner;
    }

    /**
     * Run as the form runs a job: the sync (401) runs on the job's thread, then the job goes back
     * to the UI pass, so the next immediate step, op 372 (priority of the thread that runs the
     * step), sets the main thread's priority.
     */
    @Test
    public void afterTheSyncTheNextStepRunsOnTheUiThread() throws Exception {
        String s = "\u0002";
        BatchRunner runner = ExampleProject.startSteps(form, new int[] { 244, 118, 401, 372 }, "9",
                "9" + s + "'SYNPRT'" + s + server.getPort(), "9", "-4");
        assertTrue(ExampleProject.serveUntil(() -> runner.finished, 10));
        assertEquals("7 Seven Y;8 Ação Y;", localRows());
        assertEquals(Process.THREAD_PRIORITY_DISPLAY, Process.getThreadPriority(Process.myTid()));
    }

    /** A server that is not there: op 401 leaves -910 'Unable to connect to 127.0.0.1:port', location 1.3312; the local rows stay. */
    @Test
    public void refusedConnectionSetsTheStepsErrorState() throws Exception {
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = gone.getLocalPort();
        gone.close();
        String s = "\u0002";
        BatchRunner runner = run(new int[] { 244, 118, 401 }, "9", "9" + s + "'SYNPRT'" + s + port, "9");
        assertEquals(-910, runner.errorInfo.index);
        assertTrue(runner.errorInfo.name, runner.errorInfo.name.startsWith("Unable to connect to 127.0.0.1:" + port));
        assertEquals("1.3312", runner.errorInfo.value);
        assertEquals(3, runner.errorInfo.code);
        assertEquals("1 Local N;", localRows());
    }

    /**
     * The user stops the sync (op 243) once the server has answered, while its progress dialog
     * still shows: integrating the server's file (a 'K' line and 4 'A' lines) sees the cancel at
     * its 5th operation and rolls back, so the local rows stay; op 401 reports -8.
     */
    @Test
    public void cancelDuringIntegrationLeavesTheLocalRows() throws Exception {
        Files.write(new File(CDadosCarregados.dataPath, "ToPC/rows.sinc").toPath(),
                "\u0002A\u0008SyncItem\u00089\u0008Nine\u0003\u0002A\u0008SyncItem\u000810\u0008Ten\u0003".getBytes("UTF-8"));
        String s = "\u0002";
        BatchRunner runner = ExampleProject.runner(form, new int[] { 244, 118, 401 }, "9",
                "9" + s + "'SYNPRT'" + s + server.getPort(), "9");
        Thread job = new Thread(() -> runner.run(false));
        job.start();
        // the UI thread serves the job one task at a time until the progress dialog shows, then
        // is left alone: after the exchange the sync waits there to close it before integrating
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog2); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        for (int i = 0; i < 1000 && !"Synchronization done".equals(CDadosCarregados.syncMessage); i++) {
            Thread.sleep(10);
        }
        assertEquals("Synchronization done", CDadosCarregados.syncMessage);
        ExampleProject.runSteps(form, new int[] { 243 }, "");
        assertTrue(ExampleProject.serveUntil(() -> !job.isAlive(), 10));
        assertEquals(-8, runner.errorInfo.index);
        assertEquals("1 Local N;", localRows());
    }
}
