/*
 * Bridges Android Bluetooth calls to the form scripting layer. startDiscovery stores three field
 * labels and starts a scan. As devices are reported, onDeviceFound sends each device's address,
 * name and bonded flag to the current form under those labels, and notifyDiscoveryFinished runs a
 * local job when the scan ends. isBonded and bondDevice normalize a MAC address before querying or
 * requesting pairing. Each public operation returns 0 on success or a negative code, leaving the
 * reason in lastError.
 */
package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements Bluetooth functions
 */
public class BluetoothHelper 
{
    /**
     * Holds the reason for the most recent negative return; each failure overwrites it and success
     * does not clear it.
     */
    public String lastError = "";
    
    /**
     * Form field labels written by startDiscovery and read by onDeviceFound; they stay empty until
     * a discovery has been started.
     */
    String labelAddress = "", labelName = "", labelBonded = "";

    
    public void onDeviceFound(BluetoothDevice d)
    {
        // Devices are forwarded only while the current form has hasError2 set; otherwise a found
        // device is dropped.
        if (CDadosCarregados.currentForm.hasError2) {
            String[] labels = new String[3];
            String[] values = new String[3];
            boolean[] redraw = new boolean[3];
            
            labels[0] = labelAddress;
            values[0] = d.getAddress();
            redraw[0] = true;
            
            labels[1] = labelName;
            values[1] = d.getName();
            redraw[1] = true;
            
            labels[2] = labelBonded;
            // Bond state is sent as the text "1" when bonded and "0" otherwise, and unlike the
            // address and name it is sent with redraw false.
            values[2] = d.getBondState() == BluetoothDevice.BOND_BONDED ? "1" : "0";
            redraw[2] = false;
            
            ScriptCommands sc = new ScriptCommands(CDadosCarregados.currentForm.uiHandler, CDadosCarregados.currentForm);
            sc.running = false;
            sc.sendFormRequest(CDadosCarregados.currentForm.formId, -2, "S_(15)", labels, values, redraw, null);
        }
    }
    
    public void notifyDiscoveryFinished()
    {
        // Gated by the form's hasS16 flag, in the same way onDeviceFound is gated by hasError2.
        if (CDadosCarregados.currentForm.hasS16) {
            ScriptCommands sc = new ScriptCommands(CDadosCarregados.currentForm.uiHandler, CDadosCarregados.currentForm);
            sc.running = false;
            sc.runLocalJob(CDadosCarregados.currentForm.formId, -2, "S_(16)");
        }
    }
    
    /** 
     * Returns true or false informing if Bluetooth device MAC is already bonded 
     */
    public int isBonded(String MAC, BooleanHolder res)
    {
        try {
            BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter;
            if (adapter == null) {
                lastError = "Error retrieving Bluetooth Adapter instance!";
                return -702;
            }
            
            // try to create remote device instance
            MAC = MAC.replace('-', ':').toUpperCase().trim();
            // After the line above, "00-1a-7d-da-71-13" becomes "00:1A:7D:DA:71:13".
            // checkBluetoothAddress accepts only uppercase hex with colons, so dashed or lowercase
            // input would otherwise fail here. A null MAC throws before this check and ends in the
            // catch with -1.
            if (!BluetoothAdapter.checkBluetoothAddress(MAC)) {
                lastError = "Invalid Bluetooth MAC address!";
                return -703;
            }

            BluetoothDevice device = adapter.getRemoteDevice(MAC);
            // res is written only on paths that return 0; on any negative return it keeps the
            // value the caller put there.
            if (device == null) {
                // no device
                res.value = false;
            }
            else {
                // return paired state
                res.value = device.getBondState() == BluetoothDevice.BOND_BONDED;
            }
            
            return 0;
        } catch (Exception e) {
            lastError = CUtil.exceptionMessage(e);
            return -1;
        }
    }
    
    /**
     * Tries to create a bond to Bluetooth device MAC 
     */
    public int bondDevice(String MAC)
    {
        try {
            BluetoothAdapter adapter = CDadosCarregados.bluetoothAdapter;
            if (adapter == null) {
                lastError = "Error retrieving Bluetooth Adapter instance!";
                return -702;
            }
            
            // the Bluetooth adapter must be enabled
            if (!adapter.isEnabled()) {
                lastError = "Bluetooth Adapter is disabled!";
                // Several different failures share -703, so only lastError tells them apart.
                return -703;
            }
            
            MAC = MAC.replace('-', ':').toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(MAC)) {
                lastError = "Invalid Bluetooth MAC address!";
                return -703;
            }

            BluetoothDevice device = adapter.getRemoteDevice(MAC);
            if (device == null) {
                lastError = "Error connecting to Bluetooth device!";
                return -703;
            }

            // try to create the device bond
            bondResult = new AtomicInteger(0);
            
            // createBond is public only from API level 19, so the version is checked before
            // calling it; bondResult has already been reset to 0 at this point.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                lastError = "This function requires Android V4.4 or higher (API level 19 - KITKAT)!";
                return -703;
            }

            if (!device.createBond()) {
                lastError = "Error initializing bond procedure!";
                return -703;
            }
            
            // wait until the bond result is set
            while (bondResult.get() == 0) {
                CUtil.sleepMillis(250);
            }
            // The loop above polls every 250 ms with no timeout, so control only reaches here once
            // bondResult holds a nonzero value; -1 is failure and any other nonzero value is
            // success.
            if (bondResult.get() == -1) {
                lastError = "Bond procedure failed!";
                return -1;
            }
            
            // if we reach this point, bond procedure has been successfully completed
            return 0;
        } catch (Exception e) {
            lastError = CUtil.exceptionMessage(e);
            return -1;
        }
    }
    
    /**
     * Starts Bluetooth devices discovery procedure
     */
    public int startDiscovery(String labelAddress, String labelName, String labelBonded)
    {
        // Discovery uses the default adapter instead of CDadosCarregados.bluetoothAdapter, and its
        // failures return -13.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            lastError = "Error retrieving Bluetooth Adapter instance!";
            return -13;
        }
        if (!adapter.isEnabled()) {
            lastError = "Bluetooth Adapter is disabled!";
            return -13;
        }
        
        this.labelAddress = labelAddress;
        this.labelName = labelName;
        this.labelBonded = labelBonded;

        try {
            // stop current discovery, in case we still are in discovery state
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            adapter.startDiscovery();
            return 0;
        } catch (Exception e) {
            lastError = CUtil.exceptionMessage(e);
            return -13;
        }
    }
    
    /**
     * Stops Bluetooth devices discovery procedure
     */
    public int stopDiscovery()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // With no Bluetooth adapter, getDefaultAdapter returns null and this call throws,
            // which the catch turns into -13.
            adapter.cancelDiscovery();
            return 0;
        } catch (Exception e) {
            lastError = CUtil.exceptionMessage(e);
            return -13;
        }
    }

    AtomicInteger bondResult = null;    // result of a bond operation started by bondDevice()

}
