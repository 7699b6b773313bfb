/*
 * Plain mutable holder with no checks: type starts at 0 and name and address at null until their
 * setters run, and the tests read type and address back from the saved device.
 */
package unnamed;

/**
 * A scale device picked from the list: type 0 is classic Bluetooth, 1 is BLE.
 */
public class BluetoothDeviceInfo {
    private int type;
    private String name;
    private String address;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
