package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sysdevmobile.MSSTabletV50.KClientDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.List;

/**
 * Form 12 (example/form12.sql): a hash and cipher step, a notification, a DLL call that fails as
 * the native library stand-in does; and the demo time limit that a demonstration project runs
 * under.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    CMyFormDlg form;

    /** Starts the launcher with the example project, then form 12 as its first form. */
    private void openFormTwelve() throws Exception {
        form = ExampleProject.openForm(12);
    }

    /** Clicks a button, then lets the main looper serve the job until the label shows expected, or 5 s pass. */
    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 5);
    }

    /** Runs steps as ScriptCommands.loadJob builds them on form 12; returns the runner. */
    private BatchRunner run(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params);
    }

    private static void assertError(BatchRunner runner, int index, String message, String location, int code) {
        assertEquals(index, runner.errorInfo.index);
        assertEquals(message, runner.errorInfo.name);
        assertEquals(location, runner.errorInfo.value);
        assertEquals(code, runner.errorInfo.code);
    }

    /** Hash: op 306 gives the SHA-256 of 'abc'; 'secret' encrypted with a key (11) decrypts (12) back. */
    @Test
    public void hashShowsTheDigestAndTheDecryptedText() throws Exception {
        openFormTwelve();
        String expected = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD secret";
        assertEquals(expected, click(2, expected));
    }

    /** Op 306 errors: the MD5 of a missing file is -1 (1.3364), an unknown command -601 (1.3363). */
    @Test
    public void securityCommandErrorsReachTheScript() throws Exception {
        openFormTwelve();
        String s = "\u0002";
        File missing = new File(CDadosCarregados.appPath, "missing.bin");
        assertError(run(new int[] { 306 }, "1" + s + "'" + missing.getPath() + "'" + s + "TVAR(1)"),
                -1, CDadosCarregados.getPrintMessage(0) + missing.getPath() + CDadosCarregados.getPrintMessage(1), "1.3364", 1);
        assertError(run(new int[] { 306 }, "99" + s + "'abc'" + s + "TVAR(1)"),
                -601, "Invalid security command 99!", "1.3363", 1);
    }

    /** Notify: op 545 posts 'Stock low' on the app's channel, with its icon, opening the launcher. */
    @Test
    public void notifyPostsTheNotification() throws Exception {
        openFormTwelve();
        assertEquals("Notified", click(3, "Notified"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Stock low", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Item 12 is below its minimum", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(CDadosCarregados.notificationChannelId, n.getChannelId());
        assertEquals(com.sysdevmobile.MSSTabletV50.R.drawable.ic_notification_k, n.getSmallIcon().getResId());
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(KClientDlg.class.getName(), back.getComponent().getClassName());
    }

    /** DLL: op 230 can't load libscale.so here; the step reports -801 (1.804) and the script's 368 branch shows it failed. */
    @Test
    public void dllCallFailureIsReportedToTheScript() throws Exception {
        openFormTwelve();
        assertEquals("DLL call failed", click(4, "DLL call failed"));
        // the step alone, with form 12's parameters: its status holds the loader's reason
        String s = "\u0002";
        assertError(run(new int[] { 230 }, s + "'libscale.so'" + s + "'ReadWeight'" + s + "0" + s + "0" + s + "0" + s + s + s + "0" + s + "0"),
                -801, "Error Loading DLL!\r\n" + NativeDll.NOT_AVAILABLE, "1.804", 1);
    }

    /**
     * No licence is granted here, so a project marked as a demonstration (KClient.ini DemoMode=Y)
     * runs as one: its first form says it will close in 10 minutes, and then closes the project
     * (result 5, RESULT_COUNT 0).
     */
    @Test
    public void aDemonstrationProjectClosesAfterTenMinutes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File data = ExampleProject.install(new File("example").getAbsoluteFile(), app);
        try (FileWriter ini = new FileWriter(new File(data, "KClient.ini"), true)) {
            ini.write("\nDemoMode=Y\n");
        }
        Intent started = ExampleProject.startLauncher();
        assertTrue(CDadosCarregados.demoMode);
        CMyFormDlg first = ExampleProject.openForm(started);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are running a demonstration project! This project will be closed in 10 minutes!",
                shadowOf(warning).getMessage().toString());
        assertTrue(!first.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(first.isFinishing());
        assertEquals(5, shadowOf(first).getResultCode());
        assertEquals(0, shadowOf(first).getResultIntent().getIntExtra("RESULT_COUNT", -1));
        assertEquals("The demo time has expired and the project was closed!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
