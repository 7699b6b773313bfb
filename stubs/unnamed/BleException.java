// Stand-in for FastBle's BleException: why a Bluetooth LE operation failed.
package unnamed;

public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
