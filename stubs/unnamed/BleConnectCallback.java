// Stand-in for FastBle's BleConnectCallback: the course of a connection to a Bluetooth LE device.
package unnamed;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;

public interface BleConnectCallback {

    void onStartConnect();

    void onConnectFail(BleDevice device, BleException exception);

    void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status);

    void onDisConnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status);
}
