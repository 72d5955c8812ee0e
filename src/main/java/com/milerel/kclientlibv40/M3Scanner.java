/*
 * Drives a handheld barcode scanner service through ordered broadcast intents and receives its
 * replies as a BroadcastReceiver. connect checks the manufacturer, registers the receiver,
 * switches output to intent mode and turns the scanner off; disconnect puts those settings back.
 * waitForScan and queryEnabledSymbologies block the calling thread on a lock object that onReceive
 * notifies when a scan or parameter reply arrives. context doubles as the connected flag: the
 * query, scan, power and symbology calls return -912 while it is null.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class M3Scanner extends BroadcastReceiver 
{
    private Context context = null;
    /**
     * Power state read from system settings at connect time, defaulting to on, so that disconnect
     * can leave the scanner as it found it.
     */
    private boolean powerOn = true;
    // scanner symbology ids queried and configured on the device
    private int[] symbologies = new int[] {1, 2, 12, 4, 3, 7, 0, 8, 9, 10, 11, 6, 5, 408, 338, 340, 339};
    /**
     * Follows setScannerOn. When it is false, waitForScan turns the scanner on just for its own
     * wait and off again afterwards.
     */
    private boolean scannerOn = false;
    
    /**
     * Decides where onReceive sends a scan: to the blocked waitForScan call when true, otherwise
     * to the current form.
     */
    private boolean waitingForScan = false;
    private Object scanLock = null;                 // scan wait object
    private AtomicBoolean scanDone = null;   // scan finished flag (used to avoid spurious notifications)
    private String scanData = "";                   // barcode scanned
    private int scanCodeType = 0;                   // barcode type
    
    private Object paramLock = null;                // parameter query wait object
    /**
     * Stays -1 when no reply arrives; onReceive stores the reply's "value" extra, and only 1
     * counts as enabled.
     */
    private int paramValue = -1;                    // return value for parameter query
    
    public String prefix = "";
    public String suffix = "";
    public String lastError = "";
    
    int queryEnabledSymbologies( IntArrayHolder      results      , 
                                 IntHolder           returnSize     ) 
    {
        if (context == null) {
            lastError = "Not connected to scanner!";
            return -912;
        }
        
        // Fixed capacity of 128; only the first returnSize entries are meaningful, and they hold
        // library codes from mapSymbology rather than scanner ids.
        int[] sResults = new int[128];
        int i, s, code;
        int nresults = 0;
        
        for (i = 0; i < symbologies.length; i++) {
            code = symbologies[i];
            s = mapSymbology(code);
            if (s <= 0) continue;                // unsupported symbology
            
            // A fresh lock is published before the broadcast so that onReceive has something to
            // notify; clearing it after the wait makes late replies be ignored.
            paramLock = new Object();
            paramValue = -1;
            
            Intent i1 = new Intent("android.intent.action.SCANNER_PARAMETER");
            i1.putExtra("symbology", code);
            i1.putExtra("value", -1);
            
            // send an ordered broadcast intent to get scanner's current state
            context.sendOrderedBroadcast(i1, null);
            
            // wait until paramValue is updated... or until timeout expires
            synchronized (paramLock) {
                try {
                    // Each symbology waits at most one second, so a pass over the 17 ids can take
                    // about 17 seconds. A reply that lands before the wait starts still counts,
                    // because paramValue is read after the timed wait.
                    paramLock.wait(1000);
                } catch (Exception e) {
                }
                paramLock = null;
                if (paramValue == 1) {
                    sResults[nresults++] = s;
                }
            }
        } 
        
        results.values = sResults;
        returnSize.value = nresults;
        return 0;
    }

    public int connect(Context context)
    {
        // make sure this is running on a M3
        String deviceManufacturer = Build.MANUFACTURER;
        // Only devices whose manufacturer string starts with the expected prefix, in any letter
        // case, are accepted.
        if (!deviceManufacturer.toUpperCase().startsWith("M3")) {
            lastError = "This is not an M3 device!\r\nDetected Device:" + deviceManufacturer;
            return -908;
        }
        
        try {
            // Tears down any previous session first, restoring its settings and unregistering the
            // receiver, before the new context is stored.
            disconnect();
            this.context = context;
            
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("com.android.server.scannerservice.broadcast");
            context.registerReceiver(this, localIntentFilter);
            
            // get current scanner power status
            powerOn = Settings.System.getInt(context.getContentResolver(), "M3SCANNER_POWER_ON", 1) == 1;
            
            // turn scanner off
            Intent i1 = new Intent("com.android.server.scannerservice.m3onoff");
            i1.putExtra("scanneronoff", 0);
            this.context.sendOrderedBroadcast(i1, null);
            
            // set output mode to intent
            Intent i = new Intent ("com.android.server.scannerservice.settingchange");
            i.putExtra("setting", "output_mode");
            // Output mode and end character are changed here and set back to 1 and 0 by
            // disconnect; what the values mean is defined by the scanner service.
            i.putExtra("output_mode_value", 2);
            this.context.sendOrderedBroadcast(i, null);
            
            // set end-of-line char
            Intent i2 = new Intent ("com.android.server.scannerservice.settingchange");
            i2.putExtra("setting", "end_char");
            i2.putExtra("end_char_value", 6);
            this.context.sendOrderedBroadcast(i2, null);
            
            scannerOn = false;              // scanner is OFF by default
        } catch (Exception e) {
            lastError = "Error creating initializing scanner manager!\r\n" + CUtil.exceptionMessage(e);
            return -908;
        }

        waitingForScan = false;
        return 0;
    }
    
    int toSymbologyCode(String symName)
    {
        // Spaces are stripped and case is ignored, so "ean 13" matches "EAN-13"; "EAN-128" and
        // "GS1-128" both give 34, and unknown names give 0.
        symName = symName.replace(" ", "");
        if (symName.equalsIgnoreCase("EAN-13")) {
            return 1;
        }
        else if (symName.equalsIgnoreCase("EAN-8")) {
            return 2;
        }
        else if (symName.equalsIgnoreCase("UPC-A")) {
           return 3;
        }
        else if (symName.equalsIgnoreCase("UPC-E")) {
            return 4;
        }
        else if (symName.equalsIgnoreCase("CODE39")) {
            return 13;
        }
        else if (symName.equalsIgnoreCase("Interleaved2of5")) {
            return 15;
        } 
        else if (symName.equalsIgnoreCase("Discrete2of5")) {
            return 16;
        }
        else if (symName.equalsIgnoreCase("CODABAR")) {
            return 19;
        }
        else if (symName.equalsIgnoreCase("MSI")) {
            return 21;
        }
        else if (symName.equalsIgnoreCase("CODE128")) {
            return 23;
        }
        else if (symName.equalsIgnoreCase("EAN-128")) {
            return 34;
        }
        else if (symName.equalsIgnoreCase("CODE93")) {
            return 25;
        }
        else if (symName.equalsIgnoreCase("CODE11")) {
            return 26;
        }
        else if (symName.equalsIgnoreCase("GS1-128")) {
            return 34;
        }
        else if (symName.equalsIgnoreCase("Chinese2of5")) {
            return 68;
        }
        else if (symName.equalsIgnoreCase("UPC-E1")) {
            return 108;
        }
        else {
            // unsupported symbology, return zero
            return 0;
        }
    }
    
    
    int waitForScan( int timeout, boolean pressScanButton, 
                     StringHolder data, IntHolder codeType )
    {
        if (context == null) {
            lastError = "Not connected to scanner!";
            return -912;
        }
        
        // Remembers whether the scanner was already on, so that the timeout path and the success
        // path switch it off only if this call turned it on.
        boolean previousState = scannerOn;
        if (!scannerOn) {
            Intent i = new Intent("com.android.server.scannerservice.m3onoff");
            i.putExtra("scanneronoff", 1);
            context.sendOrderedBroadcast(i, null);
        }
        
        if (pressScanButton) {
            // press scan button
            Intent i = new Intent("android.intent.action.M3SCANNER_BUTTON_DOWN", null);
            context.sendOrderedBroadcast(i, null);
        }
        
        // init wait variables
        waitingForScan = true;
        // A new lock and flag are made on each call. onReceive sets scanDone before notifying, so
        // a wake-up with scanDone still false is treated as a timeout. The timeout is in
        // milliseconds, and 0 makes Object.wait block until notified.
        scanLock = new Object();
        scanDone = new AtomicBoolean(false);
        
        // wait for an incoming scan...
        synchronized (scanLock) {
            try {
                scanLock.wait(timeout);
            } catch (Exception e) {
            }
            if (!scanDone.get()) {
                // didn't get a scan at all
                if (!previousState) {
                    // restore scanner state
                    Intent i5 = new Intent("com.android.server.scannerservice.m3onoff");
                    i5.putExtra("scanneronoff", 0);
                    context.sendOrderedBroadcast(i5, null);
                }
                if (pressScanButton) {
                    // release scan button
                    Intent i = new Intent("android.intent.action.M3SCANNER_BUTTON_UP", null);
                    context.sendOrderedBroadcast(i, null);
                }           
                waitingForScan = false;
                lastError = "Timeout waiting for scan!";
                return -903;
            }
        }
        
        // if we reach this point, we got a successful scan!
        data.value = scanData;
        // onReceive stored the data and type before setting scanDone, so they belong to this
        // wait's scan.
        codeType.value = scanCodeType;
        
        // restore scanner state
        if (previousState == false) {
            Intent i = new Intent("com.android.server.scannerservice.m3onoff");
            i.putExtra("scanneronoff", 0);
            context.sendOrderedBroadcast(i, null);
        }
        
        if (pressScanButton) {
            // release scan button
            Intent i = new Intent("android.intent.action.M3SCANNER_BUTTON_UP", null);
            context.sendOrderedBroadcast(i, null);
        }
        
        waitingForScan = false;
        return 0;
    }
    
    public int setScannerOn(boolean on)
    {
        if (context == null) {
            lastError = "Not connected to scanner!";
            return -912;
        }
        
        // set scanner on (if on = 1) or off (if on = 0)
        Intent i = new Intent("com.android.server.scannerservice.m3onoff");
        i.putExtra("scanneronoff", on ? 1 : 0);
        context.sendOrderedBroadcast(i, null);
        // Recorded so that later waitForScan calls leave the scanner in this state.
        scannerOn = on;
        return 0;
    }
    
    
    int setEnabledSymbologies(int[] symbologies,  int symCount ) 
    {
        if (context == null) {
            lastError = "Not connected to scanner!";
            return -912;
        }
        
        // Sorts the caller's array in place, which binarySearch below requires.
        Arrays.sort(symbologies);
        int i, s, code;

        for( i=0; i<this.symbologies.length; i++ ) {
            code = this.symbologies[i];
            s = mapSymbology(code);
            if (s <= 0) continue;                // unsupported symbology
            
            // enable or disable symbology
            Intent i1 = new Intent("android.intent.action.SCANNER_PARAMETER");
            i1.putExtra("symbology", code);
            // Membership is tested with the mapped library code s, so callers pass library codes.
            // With {3}, scanner id 1 (mapped to 3) is enabled and id 0 (mapped to 13) is disabled;
            // each supported id is sent an explicit 1 or 0.
            i1.putExtra("value", Arrays.binarySearch(symbologies, s) >= 0 ? 1 : 0);
            context.sendOrderedBroadcast(i1, null);
        }
        
        return 0;
    }

    
    public int disconnect()
    {
        try {
            // When not connected this does nothing and returns 0.
            if (context != null) {
                // restore output mode
                Intent i = new Intent ("com.android.server.scannerservice.settingchange");
                i.putExtra("setting", "output_mode");
                i.putExtra("output_mode_value", 1);
                this.context.sendOrderedBroadcast(i, null);
                
                // reset end-of-line character
                Intent i2 = new Intent ("com.android.server.scannerservice.settingchange");
                i2.putExtra("setting", "end_char");
                i2.putExtra("end_char_value", 0);
                this.context.sendOrderedBroadcast(i2, null);
                
                // restore scanner's power state
                Intent i3 = new Intent("com.android.server.scannerservice.m3onoff");
                i3.putExtra("scanneronoff", powerOn ? 1 : 0);
                this.context.sendOrderedBroadcast(i3, null);
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered; ignoring it lets teardown go on and clear context.
                    this.context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // receiver was not registered
                }
                this.context = null;
            }
            
        } catch (Exception e) {
            lastError = "Error releasing scanner manager API!\r\n" + CUtil.exceptionMessage(e);
            return -911;
        }

        return 0;
    }
    
    
    @Override
    public void onReceive( Context context, Intent intent )
    {
        // Broadcasts that arrive after disconnect, or that carry another action, are ignored.
        if (this.context == null)
            return;
        if (!intent.getAction().equals("com.android.server.scannerservice.broadcast"))
            return;
        
        // check if a new scan came...
        String barcode = intent.getExtras().getString("m3scannerdata");
        // An intent carrying scan data is a scan; any other broadcast with this action is treated
        // as a reply to a parameter query.
        if (barcode != null) {
            // if we got here -> good news! we have a new scan!
            String barcodeType = intent.getExtras().getString("m3scanner_code_type");
            if (waitingForScan) {
                // Some processor might be waiting for this scan...
                // if so, signal a new scan is available
                scanData = barcode;
                scanCodeType = toSymbologyCode(barcodeType);
                scanDone.set(true);
                synchronized (scanLock) {
                    scanLock.notify();
                }
            }
            else {
                // forward the scan to the application
                CDadosCarregados.currentForm.showMessageDialog(prefix, barcode, suffix, 
                                                     CUtil.intToText(toSymbologyCode(barcodeType)));
            }
    
            return;
        }
        
        // maybe it contains the result of a scanner symbology parameter query?
        // if so, notify the appropriate processor thread
        Object lock = paramLock;
        // paramLock is copied into a local before this check, so a concurrent reset to null
        // between the check and synchronized cannot cause a NullPointerException.
        if (lock != null) {
            synchronized (lock) {
                paramValue = intent.getExtras().getInt("value", -1);
                lock.notify();
            }
        }
    }
    
    /**
     * Translates scanner ids into the library codes also returned by toSymbologyCode. Unknown ids
     * come back negated (500 gives -500), which is why callers skip results of 0 or less.
     */
    int mapSymbology(int scSymbology)
    {
        switch (scSymbology)
        {
        case 0:
            return 13;
        case 1:
            return 3;
        case 2:
            return 4;
        case 3:
            return 1;
        case 4:
            return 2;
        case 5:
            return 16;
        case 6:
            return 15;
        case 7:
            return 19;
        case 8:
            return 23;
        case 9:
            return 25;
        case 10:
            return 26;
        case 11:
            return 21;
        case 12:
            return 108;
        case 338:
            return 37;
        case 339:
            return 38;
        case 340:
            return 39;
        case 408:
            return 68;
        default:
            return -scSymbology;
        }        
    }
}
