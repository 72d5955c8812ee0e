package com.milerel.kclientlibv40;

import static com.milerel.kclientlibv40.ExampleProject.assertError;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Form 11 (example/form11.sql): NFC steps against a tag built on Robolectric's NFC adapter (an
 * ISO15693 tag with NDEF, whose tag service answers as a tag would), and the scanner steps on a
 * device without a scanner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanNfcTest.TagConnection.class)
public class ScanNfcTest {

    /**
     * Robolectric's own shadow of the tag technologies only flags connect; this one connects the
     * technology on the tag, as the framework does, so the tag service calls that follow succeed.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
    public static class TagConnection {
        @RealObject Object real;

        private Object field(String name) throws Exception {
            Field f = real.getClass().getSuperclass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(real);
        }

        @Implementation
        protected void connect() throws Exception {
            ((Tag) field("mTag")).setConnectedTechnology((Integer) field("mSelectedTechnology"));
        }

        @Implementation
        protected void close() throws Exception {
            ((Tag) field("mTag")).setTechnologyDisconnected();
        }

        @Implementation
        protected boolean isConnected() throws Exception {
            return ((Tag) field("mTag")).getConnectedTechnology() == (Integer) field("mSelectedTechnology");
        }
    }

    CMyFormDlg form;
    /** Tag memory: 4-byte blocks of the ISO15693 tag. */
    final byte[] blocks = "ABCDEFGH12345678".getBytes(StandardCharsets.ISO_8859_1);
    /** NDEF messages the tag service was asked to write. */
    final List<NdefMessage> written = new ArrayList<>();

    @Before
    public void openFormEleven() throws Exception {
        CDadosCarregados.nfcController = null;
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        form = ExampleProject.openForm(11);
    }

    /** Clicks a button, then lets the main looper serve the job until the label shows expected, or 5 s pass. */
    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 5);
    }

    private String waitFor(String expected) throws InterruptedException {
        return ExampleProject.waitForLabel(form, expected, 5);
    }

    /** The tag service of the test tag: connect, NDEF write and ISO15693 read/write single block. */
    private INfcTag tagService() {
        return (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTagUpToDate":
                        case "isNdef":
                        case "isPresent":
                            return true;
                        case "ndefWrite":
                            written.add((NdefMessage) args[1]);
                            return 0;
                        case "transceive": {
                            byte[] frame = (byte[]) args[1];
                            int block = frame[10] & 0xFF;
                            if (frame[1] == 0x20) { // read single block
                                byte[] answer = new byte[5];
                                System.arraycopy(blocks, block * 4, answer, 1, 4);
                                return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
                            }
                            System.arraycopy(frame, 11, blocks, block * 4, 4); // write single block
                            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[] { 0 });
                        }
                        default:
                            Class<?> r = method.getReturnType();
                            return r == int.class ? Integer.valueOf(0) : r == boolean.class ? Boolean.FALSE : null;
                    }
                });
    }

    /** An ISO15693 (NfcV) tag formatted for NDEF, holding message. */
    private Tag tag(NdefMessage message) {
        Bundle nfcV = new Bundle();
        nfcV.putByte("respflags", (byte) 0);
        nfcV.putByte("dsfid", (byte) 0);
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 64);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 102);
        byte[] uid = { 1, 2, 3, 4, 5, 6, 7, (byte) 0xE0 };
        return new Tag(uid, new int[] { 5, 6 }, new Bundle[] { nfcV, ndef }, 1, 1L, tagService());
    }

    private void turnNfcOn() throws InterruptedException {
        shadowOf(NfcAdapter.getDefaultAdapter(form)).setEnabled(true);
        assertEquals("NFC on", click(3, "NFC on"));
        assertNotNull(CDadosCarregados.nfcController);
    }

    /**
     * NFC on (550), then a tag brings an NDEF text message: the form's N_(3) event reads its text
     * record (554) and shows 'hello tag'. NFC write (553, 552, 557) writes a new text message to
     * the tag through Ndef and 'WXYZ' into block 1; NFC read (555, 556) shows type 3 (ISO15693)
     * and the first 8 bytes of the tag.
     */
    @Test
    public void ndefAndBlockDataGoThroughTheFormsNfcSteps() throws Exception {
        turnNfcOn();
        NdefMessage brought = new NdefMessage(NdefRecord.createTextRecord("en", "hello tag"));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag(brought));
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { brought });
        form.onNewIntent(intent);
        assertEquals("hello tag", waitFor("hello tag"));

        assertEquals("written", click(5, "written"));
        assertEquals(1, written.size());
        NdefRecord record = written.get(0).getRecords()[0];
        assertArrayEquals(NdefRecord.RTD_TEXT, record.getType());
        byte[] payload = record.getPayload();
        assertEquals("written by form 11", new String(Arrays.copyOfRange(payload, 3, payload.length), StandardCharsets.UTF_8));
        assertEquals("ABCDWXYZ12345678", new String(blocks, StandardCharsets.ISO_8859_1));

        assertEquals("3:ABCDWXYZ", click(4, "3:ABCDWXYZ"));
    }

    /**
     * Scan on (358, 365, 470) registers the broadcast scanner for 'com.example.SCAN' with
     * continuous scanning; a scan broadcast (barcode and symbology name) then fills the scan field
     * (control 2) and TVAR(1) and fires the form's S_(6) event, which shows them in the label.
     */
    @Test
    public void broadcastScanFillsTheFieldAndFiresTheScanEvent() throws Exception {
        CDadosCarregados.gsmLink = null;
        assertEquals("scanning", click(7, "scanning"));
        Intent scan = new Intent("com.example.SCAN");
        scan.putExtra("barcode", "5601234567890");
        scan.putExtra("type", "EAN13");
        RuntimeEnvironment.getApplication().sendBroadcast(scan);
        assertEquals("scanned 5601234567890 type 1", waitFor("scanned 5601234567890 type 1"));
        assertEquals("5601234567890", ExampleProject.text(form, 2));
    }

    /**
     * Read one barcode (362), run as the form runs a job: after the broadcast scanner is set up
     * (358, 365) the step waits off the UI thread for the next scan broadcast and writes its
     * barcode and symbology code into TVAR(1) and TVAR(2).
     */
    @Test
    public void readOneBarcodeReturnsTheNextBroadcastScan() throws Exception {
        CDadosCarregados.gsmLink = null;
        String s = "\u0002";
        BatchRunner runner = ExampleProject.startSteps(form, new int[] { 358, 365, 362 }, "",
                "1" + s + "'com.example.SCAN'" + s + "'barcode'" + s + "'type'", "TVAR(1)" + s + "TVAR(2)" + s + "5000" + s + "0");
        Intent scan = new Intent("com.example.SCAN").putExtra("barcode", "5601234567890").putExtra("type", "EAN13");
        ExampleProject.serveUntil(() -> {
            if (runner.stepIndex == 2)
                RuntimeEnvironment.getApplication().sendBroadcast(scan);
            return runner.finished;
        }, 10);
        assertEquals(runner.errorInfo.name, 0, runner.errorInfo.index);
        assertEquals("5601234567890", runner.variables.m_variaveis[1]);
        assertEquals("1", runner.variables.m_variaveis[2]);
    }

    /** Runs steps as ScriptCommands.loadJob builds them on form 11; returns the runner. */
    private BatchRunner run(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params);
    }

    /**
     * No device: with no NFC hardware, NFC on (550) leaves 'Error connecting to NFC device!'
     * (1.2080) and NFC read (555) 'Error retrieving tag type!' (1.2102).
     */
    @Test
    public void withoutDevicesTheStepsSetTheirErrorState() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertError(run(new int[] { 550 }, "VAR(201)"), -1, "Error connecting to NFC device!", "1.2080", 1);
        assertError(run(new int[] { 555 }, "TVAR(1)"), -1, "Error retrieving tag type!", "1.2102", 1);
    }
}
