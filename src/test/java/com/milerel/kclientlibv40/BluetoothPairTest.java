package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

/**
 * Form 15 (example/form15.sql): Bluetooth pairing (579, 580) through the form's bond receiver, a
 * Bluetooth serial port round trip (49..53) over Robolectric's Bluetooth socket, and Mifare Classic
 * block data through the NFC steps (555..557) on a tag whose tag service answers as the card would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanNfcTest.TagConnection.class)
public class BluetoothPairTest {

    static final String ADDRESS = "00:11:22:33:AA:BB";
    static final String S = "\u0002";

    CMyFormDlg form;
    BluetoothAdapter adapter;
    BluetoothDevice device;
    /** Mifare Classic 1K memory: 64 blocks of 16 bytes. */
    final byte[] memory = new byte[64 * 16];

    @Before
    public void openFormFifteen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        CDadosCarregados.nfcController = null;
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        form = ExampleProject.openForm(15);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
    }

    @After
    public void release() {
        CDadosCarregados.secondaryBluetoothHelper = null;
        CDadosCarregados.bluetoothSockets[0] = null;
        CDadosCarregados.nfcController = null;
    }

    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 5);
    }

    private String waitFor(String expected) throws InterruptedException {
        return ExampleProject.waitForLabel(form, expected, 5);
    }

    /** Runs steps as ScriptCommands.loadJob builds them on form 15; returns the runner. */
    private BatchRunner run(int[] opcodes, String... params) {
        return ExampleProject.runSteps(form, opcodes, params);
    }

    private static void assertError(BatchRunner runner, int index, String start, String location) {
        assertEquals(index, runner.errorInfo.index);
        assertTrue(runner.errorInfo.name, runner.errorInfo.name.startsWith(start));
        assertEquals(location, runner.errorInfo.value);
    }

    /**
     * State shows 'state 0' for the unpaired device. Pair (579) starts the bond and waits; the
     * system's BOND_STATE_CHANGED broadcast (bonded) reaches the form's receiver, the step ends,
     * and 580 puts the pairing state 1 into TVAR(1): the label shows 'paired 1'.
     */
    @Test
    public void pairedDeviceStateReachesTheTargets() throws Exception {
        assertSame(adapter, CDadosCarregados.bluetoothAdapter);
        assertEquals("state 0", click(3, "state 0"));

        shadowOf(device).setCreatedBond(true);
        ExampleProject.clickUntil(form, 2, () -> CDadosCarregados.secondaryBluetoothHelper != null
                && CDadosCarregados.secondaryBluetoothHelper.bondResult != null
                && device.getBondState() == BluetoothDevice.BOND_BONDED, 5);
        form.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertEquals("paired 1", waitFor("paired 1"));
        assertEquals("state 1", click(3, "state 1"));
    }

    /**
     * Error paths: a device that refuses the bond (createBond false) leaves 'Error pairing
     * bluetooth device!' (1.2183); one whose bond ends as BOND_NONE 'Bond procedure failed!'; an
     * address that is not one, and a device without a Bluetooth adapter, leave 'Error determining
     * pairing state!' (1.2187) on 580.
     */
    @Test
    public void failedBondAndNoAdapterSetTheErrorState() throws Exception {
        String address = "'" + ADDRESS + "'";
        BatchRunner refused = run(new int[] { 579 }, address);
        assertError(refused, -1, "Error pairing bluetooth device!\r\nError initializing bond procedure!", "1.2183");

        shadowOf(device).setCreatedBond(true);
        CDadosCarregados.secondaryBluetoothHelper = null;
        // the step waits on a thread of its own while the receiver reports the failed bond
        final BatchRunner[] failed = new BatchRunner[1];
        Thread worker = new Thread(() -> failed[0] = run(new int[] { 579 }, address));
        worker.start();
        for (int i = 0; i < 500 && !(CDadosCarregados.secondaryBluetoothHelper != null
                && CDadosCarregados.secondaryBluetoothHelper.bondResult != null); i++) {
            Thread.sleep(10);
        }
        form.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        shadowOf(Looper.getMainLooper()).idle();
        worker.join(5000);
        assertNotNull(failed[0]);
        assertError(failed[0], -1, "Error pairing bluetooth device!\r\nBond procedure failed!", "1.2183");

        assertError(run(new int[] { 580 }, "'not an address'" + S + "TVAR(1)"), -1,
                "Error determining pairing state!\r\nInvalid Bluetooth MAC address!", "1.2187");
        CDadosCarregados.bluetoothAdapter = null;
        assertError(run(new int[] { 580 }, address + S + "TVAR(1)"), -1,
                "Error determining pairing state!\r\nError retrieving Bluetooth Adapter instance!", "1.2187");
    }
    /**
     * Port (49, 50, 51, 53): opens port 1 as an RFCOMM socket to the device, sends 'ping' and a line
     * feed, which the device side reads, and reads its answer 'pong' back into TVAR(1), shown in
     * the label; the port is closed afterwards.
     */
    @Test
    public void bluetoothPortSendsALineAndReadsTheAnswer() throws Exception {
        // the device side: waits for the port's socket, reads the line sent, answers 'pong'
        final String[] received = new String[1];
        Thread peer = new Thread(() -> {
            try {
                BluetoothSocket socket;
                while ((socket = CDadosCarregados.bluetoothSockets[0]) == null) {
                    Thread.sleep(5);
                }
                InputStream sent = shadowOf(socket).getOutputStreamSink();
                byte[] line = new byte[5];
                for (int n = 0; n < line.length; ) {
                    n += sent.read(line, n, line.length - n);
                }
                received[0] = new String(line, StandardCharsets.ISO_8859_1);
                shadowOf(socket).getInputStreamFeeder().write("pong".getBytes(StandardCharsets.ISO_8859_1));
                Thread.sleep(3000); // keeps the writing end alive while the step reads
            } catch (Exception ignored) {
            }
        });
        peer.setDaemon(true);
        peer.start();
        assertEquals("pong", click(4, "pong"));
        assertEquals("ping\n", received[0]);
        assertEquals(null, CDadosCarregados.bluetoothSockets[0]);
    }

    /** With Bluetooth off, opening the Bluetooth port (49) fails with -910 'Can't open port 1!' (1.3201). */
    @Test
    public void bluetoothPortWithBluetoothOffFails() {
        shadowOf(adapter).setEnabled(false);
        assertError(run(new int[] { 49 }, "1" + S + "2" + S + "'" + ADDRESS + "'"), -910,
                "Can't open port 1!\r\nBluetooth is turned off!", "1.3201");
    }
    /** The tag service of the Mifare Classic card: authentication, READ and WRITE of 16-byte blocks. */
    private INfcTag mifareService() {
        return (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTagUpToDate":
                        case "isPresent":
                            return true;
                        case "transceive": {
                            byte[] frame = (byte[]) args[1];
                            int block = frame[1] & 0xFF;
                            byte[] answer = new byte[0];
                            if (frame[0] == 0x30) { // READ
                                answer = new byte[16];
                                System.arraycopy(memory, block * 16, answer, 0, 16);
                            } else if (frame[0] == (byte) 0xA0) { // WRITE
                                System.arraycopy(frame, 2, memory, block * 16, 16);
                            }
                            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer);
                        }
                        default:
                            Class<?> r = method.getReturnType();
                            return r == int.class ? Integer.valueOf(0) : r == boolean.class ? Boolean.FALSE : null;
                    }
                });
    }

    /** A Mifare Classic 1K card (NfcA with SAK 0x08) as a tag discovery brings it. */
    private Tag mifareTag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[] { 0x04, 0x00 });
        byte[] uid = { 0x11, 0x22, 0x33, 0x44 };
        return new Tag(uid, new int[] { 1, 8 }, new Bundle[] { nfcA, new Bundle() }, 1, 1L, mifareService());
    }

    /**
     * NFC on (550); with no tag yet, 557 leaves 'Error writing tag data!' / 'No tag present!'
     * (1.2107). Then a Mifare Classic card is discovered (TECH_DISCOVERED); Mifare write (557, tag
     * type 1) puts 'MIFARE BLOCK 4!!' into block 4 of the card, Mifare read (555, 556) shows tag
     * type 1 and the 16 bytes read back from block 4; reading it as ISO15693 (556, type 3) fails
     * with 'Tag is not ISO15693!' (1.2104).
     */
    @Test
    public void mifareClassicBlockWrittenAndReadBack() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(form)).setEnabled(true);
        assertEquals("NFC on", click(5, "NFC on"));
        assertNotNull(CDadosCarregados.nfcController);
        assertError(run(new int[] { 557 }, "1" + S + "4" + S + "'MIFARE BLOCK 4!!'" + S + "0"), -1,
                "Error writing tag data!\r\nNo tag present!", "1.2107");
        form.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, mifareTag()));

        assertEquals("written", click(6, "written"));
        assertEquals("MIFARE BLOCK 4!!", new String(memory, 64, 16, StandardCharsets.ISO_8859_1));
        assertEquals("1:MIFARE BLOCK 4!!", click(7, "1:MIFARE BLOCK 4!!"));
        assertError(run(new int[] { 556 }, "3" + S + "2" + S + "4" + S + "16" + S + "TVAR(2)" + S + "0"), -1,
                "Error reading tag data!\r\nTag is not ISO15693!", "1.2104");
    }
}
