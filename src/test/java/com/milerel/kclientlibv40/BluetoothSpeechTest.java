package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;

/** Bluetooth discovery (op 577, form event S_(15), example/zbtspeech.sql) and speech input (op 570). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSpeechTest {

    static final String S = "\u0002";
    CMyFormDlg form;

    @Before
    public void openFormOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        form = ExampleProject.openForm(ExampleProject.launch());
    }

    @After
    public void release() {
        CDadosCarregados.bluetoothHelper = null;
        CDadosCarregados.speechInputReceiver = null;
    }

    /** Runs steps as ScriptCommands.loadJob builds them on form 1; returns the runner. */
    private BatchRunner run(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params);
    }

    private String waitLabel(String expected) throws InterruptedException {
        return ExampleProject.waitForLabel(form, expected, 5);
    }

    /**
     * Op 577 starts discovery with targets TVAR(1..3); a found device (ACTION_FOUND through the
     * form's receiver) fills them and runs S_(15), which shows name, address and bonded flag.
     */
    @Test
    public void foundDeviceReachesTheDiscoveryTargetsAndEvent() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BatchRunner runner = run(new int[] { 577 }, "TVAR(1)" + S + "TVAR(2)" + S + "TVAR(3)");
        assertEquals(runner.errorInfo.name, 0, runner.errorInfo.index);
        assertNotNull(CDadosCarregados.bluetoothHelper);
        assertEquals(true, adapter.isDiscovering());

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Printer");
        form.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals("Printer 00:11:22:33:44:55 0", waitLabel("Printer 00:11:22:33:44:55 0"));

        assertEquals(0, run(new int[] { 578 }, "").errorInfo.index);
        assertEquals(false, adapter.isDiscovering());
    }

    /** Op 570 starts continuous speech input into LVAR(1)/LVAR(2); results land in those targets. */
    @Test
    public void speechResultsLandInTheStepsTargets() throws Exception {
        addRecognitionService();
        BatchRunner runner = run(new int[] { 570 }, "LVAR(1)" + S + "LVAR(2)" + S + "0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(runner.errorInfo.name, 0, runner.errorInfo.index);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);
        Bundle results = new Bundle();
        ArrayList<String> said = new ArrayList<>();
        said.add("hello world");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, said);
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.75f });
        shadowOf(recognizer).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello world", form.CalculaExpressaoStr("LVAR(1)", new TempVars()));
        assertEquals(75.0, Double.parseDouble(form.CalculaExpressaoStr("LVAR(2)", new TempVars())), 0.01);
        assertEquals(0, run(new int[] { 573 }, "1").errorInfo.index); // stop and release the recognizer
    }

    /** A recognition service, so SpeechRecognizer.isRecognitionAvailable answers true. */
    private void addRecognitionService() {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        ShadowPackageManager pm = shadowOf(form.getPackageManager());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /**
     * Op 569 prepares the recognizer, then op 571, run as the form runs a job, waits off the UI
     * thread for one thing said: the result (confidence 0.75, i.e. 75, above the least 50) lands
     * in LVAR(1) and LVAR(2).
     */
    @Test
    public void recognizeWaitsForTheResult() throws Exception {
        addRecognitionService();
        BatchRunner runner = ExampleProject.startSteps(form, new int[] { 569, 571 }, "",
                "LVAR(1)" + S + "LVAR(2)" + S + "0" + S + "5" + S + "50" + S + "''");
        ExampleProject.serveUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null, 5);
        Bundle results = new Bundle();
        ArrayList<String> said = new ArrayList<>();
        said.add("turn left");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, said);
        results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.75f });
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        ExampleProject.serveUntil(() -> runner.finished, 5);
        assertEquals(runner.errorInfo.name, 0, runner.errorInfo.index);
        assertEquals("turn left", form.CalculaExpressaoStr("LVAR(1)", new TempVars()));
        assertEquals(75.0, Double.parseDouble(form.CalculaExpressaoStr("LVAR(2)", new TempVars())), 0.01);
    }

    /**
     * Op 571 with the least timeout (1 s) hears nothing and fails with -916; continuous input
     * (op 570) started afterwards still writes what is said into its target LVAR(1).
     */
    @Test
    public void speechInputAfterATimedOutRecognitionReachesItsTarget() throws Exception {
        addRecognitionService();
        BatchRunner blocking = ExampleProject.startSteps(form, new int[] { 571 },
                "LVAR(1)" + S + "LVAR(2)" + S + "0" + S + "1" + S + "0" + S + "''");
        // The wait reads SystemClock, which Robolectric moves only when the main looper idles for a time.
        for (int i = 0; i < 500 && !blocking.finished; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        ExampleProject.assertError(blocking, -916, "Timeout, nothing recognized!", "1.3377", 1);

        assertEquals(0, run(new int[] { 570 }, "LVAR(1)" + S + "LVAR(2)" + S + "0").errorInfo.index);
        shadowOf(Looper.getMainLooper()).idle();
        Bundle results = new Bundle();
        ArrayList<String> said = new ArrayList<>();
        said.add("open door");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, said);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("open door", form.CalculaExpressaoStr("LVAR(1)", new TempVars()));
        assertEquals(0, run(new int[] { 573 }, "1").errorInfo.index);
    }
}
