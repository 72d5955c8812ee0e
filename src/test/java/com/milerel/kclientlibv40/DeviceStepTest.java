package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Form 7 (example/form7.sql): device information, phone call, SMS, location and image steps. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStepTest {

    CMyFormDlg form;
    Application app;

    @Before
    public void openFormSeven() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        form = ExampleProject.openForm(7);
    }

    /** Clicks a button, then lets the main looper serve the job until the label shows expected, or 5 s pass. */
    private String click(int control, String expected) throws InterruptedException {
        return ExampleProject.click(form, control, expected, 5);
    }

    private String lvar(int n) {
        return form.CalculaExpressaoStr("LVAR(" + n + ")", new TempVars());
    }

    /** Info: op 310 writes manufacturer, model, Android version, API level and device name to LVAR(2..6). */
    @Test
    public void infoReadsTheDevice() throws Exception {
        String expected = Build.MANUFACTURER + " " + Build.MODEL + " API " + Build.VERSION.SDK_INT;
        assertEquals(expected, click(2, expected));
        assertEquals(Build.MANUFACTURER, lvar(2));
        assertEquals(Build.MODEL, lvar(3));
        assertEquals(Build.VERSION.RELEASE, lvar(4));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), lvar(5));
        assertTrue(lvar(6), !lvar(6).equals(""));
    }

    /** Call: op 170 mode 1 starts a dial intent for the number. */
    @Test
    public void callOpensTheDialer() throws Exception {
        assertEquals("dialled 555123", click(3, "dialled 555123"));
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:555123", intent.getDataString());
    }

    /** SMS: op 201 mode 1 starts a SENDTO intent for the number with the text. */
    @Test
    public void smsOpensTheMessagingApp() throws Exception {
        assertEquals("sms to 555123", click(4, "sms to 555123"));
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:555123", intent.getDataString());
        assertEquals("Hello SMS", intent.getStringExtra("sms_body"));
    }

    /** Where: op 119 takes the GPS provider's recent last known fix into LVAR(10..13). */
    @Test
    public void whereReadsTheLastKnownFix() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.15);
        fix.setLongitude(-8.61);
        fix.setAltitude(90);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals("41.15, -8.61", click(5, "41.15, -8.61"));
        assertEquals(41.15, Double.parseDouble(lvar(10)), 1e-9);
        assertEquals(-8.61, Double.parseDouble(lvar(11)), 1e-9);
        assertEquals(90, Double.parseDouble(lvar(12)), 1e-9);
        assertEquals(5, Double.parseDouble(lvar(13)), 1e-9);
    }

    /** Image: ops 329/247/188 resize picture.png (40 x 20) to 20 x 10, turn it 90 degrees and read 10 x 20. */
    @Test
    public void imageIsResizedAndRotated() throws Exception {
        assertEquals("10 x 20", click(6, "10 x 20"));
        File folder = new File(CDadosCarregados.appPath);
        assertTrue(new File(folder, "small.png").isFile());
        assertTrue(new File(folder, "turned.png").isFile());
        assertEquals("10", lvar(21));
        assertEquals("20", lvar(22));
    }

    /**
     * A refused permission: op 119 without ACCESS_FINE_LOCATION asks for it; when the answer is
     * "denied" the step leaves -20, its message, its location and the step's code in the error state.
     */
    @Test
    public void refusedLocationPermissionSetsTheStepsErrorState() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String s = "\u0002";
        final BatchRunner runner = ExampleProject.runner(form, new int[] { 119 },
                "LVAR(10)" + s + "LVAR(11)" + s + "LVAR(12)" + s + "LVAR(13)" + s + "2000" + s + "0");
        Thread job = new Thread(new Runnable() {
            @Override
            public void run() {
                runner.run(false);
            }
        });
        job.start();
        ExampleProject.serveUntil(() -> shadowOf(form).getLastRequestedPermission() != null, 5);
        assertNotNull(shadowOf(form).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        form.onRequestPermissionsResult(0, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_DENIED });
        job.join(5000);
        assertTrue(!job.isAlive());
        assertEquals(-20, runner.errorInfo.index);
        assertEquals("User did not give permission to access the location!", runner.errorInfo.name);
        assertEquals("1.3242", runner.errorInfo.value);
        assertEquals(1, runner.errorInfo.code);
    }
}
