// Stand-in for FastBle's BleNotifyCallback: a characteristic's notifications.
package unnamed;

public interface BleNotifyCallback {

    void onNotifySuccess();

    void onCharacteristicChanged(byte[] data);

    void onNotifyFailure(BleException exception);
}
