package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Form 16 (example/form16.sql): the camera scan, both the form's own (no scanner connected) and
 * through the camera scanner back-end 12, answered as the capture activity would answer; the
 * connect steps of the other scanner back-ends and the RFID reader on a device without them.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {

    CMyFormDlg form;

    @Before
    public void openFormSixteen() throws Exception {
        CDadosCarregados.scannerMode = 0;
        CDadosCarregados.barcodeScanner3 = null;
        CDadosCarregados.deviceCount = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        form = ExampleProject.openForm(16);
    }

    private String waitFor(String expected) throws InterruptedException {
        return ExampleProject.waitForLabel(form, expected, 5);
    }

    /** Lets the job run until the form starts the capture activity for a result (5 s at most). */
    private ShadowActivity.IntentForResult waitForCapture() throws InterruptedException {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(form).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null
                    && !CaptureActivity.class.getName().equals(started.intent.getComponent().getClassName()))
                started = null; // not the scan
            if (started == null)
                Thread.sleep(10);
        }
        assertNotNull("the capture activity was not started; label: " + ExampleProject.text(form, 1), started);
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("com.google.zxing.client.android.KSCAN", started.intent.getAction());
        return started;
    }

    private void answer(ShadowActivity.IntentForResult started, String code, String format) {
        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", code);
        result.putExtra("SCAN_RESULT_FORMAT", format);
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /**
     * Camera (413 with no scanner connected) starts the capture activity for request 11; its
     * answer, an EAN-13 code, lands in the code field (control 2) and its symbology code 1 in
     * TVAR(1), which the label shows.
     */
    @Test
    public void cameraScanFillsTheTargets() throws Exception {
        form.controls.findControl(3).getView().performClick();
        ShadowActivity.IntentForResult started = waitForCapture();
        assertEquals(11, started.requestCode);
        answer(started, "5601234567890", "EAN_13");
        assertEquals("read 5601234567890 1", waitFor("read 5601234567890 1"));
        assertEquals("5601234567890", ExampleProject.text(form, 2));
    }

    /** Camera, cancelled in the capture activity: the step fails (User canceled!) and the label shows 'cancelled'. */
    @Test
    public void cancelledCameraScanFails() throws Exception {
        form.controls.findControl(3).getView().performClick();
        ShadowActivity.IntentForResult started = waitForCapture();
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", waitFor("cancelled"));
    }

    /**
     * Scanner on a device with a camera: the camera scanner (back-end 12) connects (523) and its
     * scan (527) goes through BarcodeScanner3 to the capture activity; a GS1-128 answer lands in
     * the code field without its ']C1' prefix, with symbology code 34.
     */
    @Test
    public void cameraScannerBackEndScans() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        form.controls.findControl(4).getView().performClick();
        ShadowActivity.IntentForResult started = waitForCapture();
        answer(started, "]C101234567890128", "CODE_128");
        assertEquals("scanner 01234567890128 34", waitFor("scanner 01234567890128 34"));
    }

    /** Scanner on a device without a camera: the connect step (523) fails and the label shows 'no camera'. */
    @Test
    public void withoutACameraTheScannerDoesNotConnect() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        form.controls.findControl(4).getView().performClick();
        assertEquals("no camera", waitFor("no camera"));
    }

    private BatchRunner run(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params);
    }

    private static void assertError(BatchRunner runner, int index, String start, String location) {
        ExampleProject.assertError(runner, index, start, location, 1);
    }

    /**
     * Back-end 12 is one scanner: after its connect (523) the family's connect step (525) opens
     * the socket to a loopback server, a symbology list written (528) is read back (529) without
     * its zero, with its count.
     */
    @Test
    public void scannerBackEndTwelveConnectsAndKeepsItsList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String s = "\u0002";
            BatchRunner runner = run(new int[] { 523, 525, 528, 529 }, "", "127.0.0.1" + s + server.getLocalPort(),
                    "" + s + "'1' || char(13) || '0' || char(13) || '23'", "TVAR(1)" + s + "TVAR(2)" + s + "','");
            assertEquals(runner.errorInfo.name, 0, runner.errorInfo.index);
            assertEquals("1,23", runner.variables.m_variaveis[1]);
            assertEquals("2", runner.variables.m_variaveis[2]);
        }
    }

    /**
     * The connected action (411) with back-end 12 chosen (as the scanner search 409 sets it when
     * the camera scanner connects) is the family's connect: the list steps find it connected.
     */
    @Test
    public void connectedActionOfBackEndTwelveConnects() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String s = "\u0002";
            assertEquals(0, run(new int[] { 523 }, "").errorInfo.index);
            CDadosCarregados.scannerMode = 12;
            BatchRunner runner = run(new int[] { 411, 528, 529 }, "127.0.0.1" + s + server.getLocalPort(),
                    "" + s + "'7'", "TVAR(1)" + s + "TVAR(2)");
            assertEquals(runner.errorInfo.name, 0, runner.errorInfo.index);
            assertEquals("7", runner.variables.m_variaveis[1]);
        }
    }

    /** Step 396 runs its body (back-end 2's symbology list): with no such device it reports -912 at 1.1429. */
    @Test
    public void stepThreeNinetySixReadsTheDeviceList() throws Exception {
        assertError(run(new int[] { 396 }, "TVAR(1)" + "\u0002" + "TVAR(2)"), -912, "Not connected to scanner!", "1.1429");
    }
}
