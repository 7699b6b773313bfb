// Stand-in for FastBle's BleDevice: a Bluetooth LE device found by a scan or connected to.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    /** The device's name. */
    public String getName() {
        return device.getName();
    }

    /** The device's address. */
    public String getMac() {
        return device.getAddress();
    }
}
