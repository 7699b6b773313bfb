// Stand-in for FastBle's BleWriteCallback: the result of a write to a characteristic.
package unnamed;

public interface BleWriteCallback {

    void onWriteSuccess(int current, int total, byte[] justWrite);

    void onWriteFailure(BleException exception);
}
