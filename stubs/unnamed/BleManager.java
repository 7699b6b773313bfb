// Stand-in for FastBle's BleManager: scans with BluetoothLeScanner and connects, notifies and writes with BluetoothGatt.
package unnamed;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {

    private static final BleManager INSTANCE = new BleManager();
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private Application application;
    private BleScanRule scanRule = new BleScanRule.Builder().build();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public void initScanRule(BleScanRule scanRule) {
        this.scanRule = scanRule;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Scans for the rule's time, then stops and reports each device found once. */
    public void scan(final BleScanCallback callback) {
        final List<BleDevice> found = new ArrayList<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleDevice device : found) {
                            if (device.getMac().equals(result.getDevice().getAddress())) {
                                return;
                            }
                        }
                        BleDevice device = new BleDevice(result.getDevice());
                        found.add(device);
                        callback.onScanning(device);
                    }
                });
            }
        };
        List<ScanFilter> filters = new ArrayList<>();
        if (scanRule.serviceUuids != null) {
            for (UUID uuid : scanRule.serviceUuids) {
                if (uuid != null) {
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
                }
            }
        }
        BluetoothLeScanner scanner = null;
        if (isBluetoothEnabled()) {
            scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        }
        final boolean available = scanner != null;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(available);
            }
        });
        boolean started = available;
        if (started) {
            try {
                scanner.startScan(filters.isEmpty() ? null : filters, new ScanSettings.Builder().build(), scanCallback);
            } catch (RuntimeException ex) {
                started = false;
            }
        }
        final BluetoothLeScanner stopScanner = started ? scanner : null;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopScanner != null) {
                    try {
                        stopScanner.stopScan(scanCallback);
                    } catch (RuntimeException ex) {
                        // Bluetooth was turned off meanwhile
                    }
                }
                callback.onScanFinished(found);
            }
        }, started ? scanRule.scanTimeOut : 0);
    }

    /** Connects to the device with this address, finds its services, then reports success. */
    public void connect(String address, final BleConnectCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
            }
        });
        BluetoothGatt gatt = null;
        Link link = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            link = new Link(new BleDevice(device), callback);
            gatt = device.connectGatt(application, false, link);
        } catch (RuntimeException ex) {
            // no adapter, or not a Bluetooth address
        }
        if (gatt == null) {
            final BleDevice device = link == null ? null : link.device;
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFail(device, new BleException("cannot connect to " + address));
                }
            });
        }
    }

    /** Turns on the characteristic's notifications; each change then reaches the callback. */
    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, final BleNotifyCallback callback) {
        Link link = device == null ? null : links.get(device.getMac());
        BluetoothGattCharacteristic characteristic = find(link, serviceUuid, characteristicUuid);
        if (characteristic == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onNotifyFailure(new BleException("notify failed: " + characteristicUuid));
                }
            });
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            link.gatt.writeDescriptor(descriptor);
        }
        link.notifyCallbacks.put(characteristic.getUuid(), callback);
        // Success is posted as soon as the descriptor write is queued, and that write's result is
        // never checked; FastBle reports notify success or failure only once the descriptor write
        // completes.
        post(new Runnable() {
            @Override
            public void run() {
                callback.onNotifySuccess();
            }
        });
    }

    /** Writes the bytes to the characteristic; the device's answer reports the result. */
    public void write(BleDevice device, String serviceUuid, String characteristicUuid, byte[] data, final BleWriteCallback callback) {
        Link link = device == null ? null : links.get(device.getMac());
        BluetoothGattCharacteristic characteristic = find(link, serviceUuid, characteristicUuid);
        if (characteristic != null) {
            link.writeCallbacks.put(characteristic.getUuid(), callback);
            characteristic.setValue(data);
            if (link.gatt.writeCharacteristic(characteristic)) {
                return;
            }
            link.writeCallbacks.remove(characteristic.getUuid());
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onWriteFailure(new BleException("write failed: " + characteristicUuid));
            }
        });
    }

    /** Closes the device's link, if it is up; its callback then reports the disconnection. */
    public void disconnect(BleDevice device) {
        Link link = device == null ? null : links.get(device.getMac());
        if (link != null) {
            link.disconnect();
        }
    }

    private static BluetoothGattCharacteristic find(Link link, String serviceUuid, String characteristicUuid) {
        if (link == null || serviceUuid == null || characteristicUuid == null) {
            return null;
        }
        try {
            BluetoothGattService service = link.gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        } catch (IllegalArgumentException ex) {
            // blank or malformed UUID
            return null;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** One connection: its gatt, its callbacks and what it has reported. */
    private class Link extends BluetoothGattCallback {

        final BleDevice device;
        final BleConnectCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
        final Map<UUID, BleWriteCallback> writeCallbacks = new ConcurrentHashMap<>();
        volatile BluetoothGatt gatt;
        private boolean connected;
        private boolean ended;

        Link(BleDevice device, BleConnectCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (ended) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!connected && !gatt.discoverServices()) {
                    end(gatt, status);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                end(gatt, status);
            }
        }

        @Override
        public synchronized void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (ended || connected) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                end(gatt, status);
                return;
            }
            connected = true;
            this.gatt = gatt;
            links.put(device.getMac(), this);
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectSuccess(device, gatt, status);
                }
            });
        }

        synchronized void disconnect() {
            if (!ended) {
                end(gatt, BluetoothGatt.GATT_SUCCESS);
            }
        }

        private void end(final BluetoothGatt gatt, final int status) {
            ended = true;
            links.remove(device.getMac(), this);
            gatt.close();
            final boolean wasConnected = connected;
            post(new Runnable() {
                @Override
                public void run() {
                    if (wasConnected) {
                        // The first argument is always false here, even when disconnect() closed a
                        // connected link; FastBle passes true for a disconnection the app asked
                        // for.
                        callback.onDisConnected(false, device, gatt, status);
                    } else {
                        callback.onConnectFail(device, new BleException("connection failed, status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic, value);
        }

        private void changed(BluetoothGattCharacteristic characteristic, byte[] value) {
            final BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
            if (notifyCallback != null && value != null) {
                final byte[] data = value.clone();
                post(new Runnable() {
                    @Override
                    public void run() {
                        notifyCallback.onCharacteristicChanged(data);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final BleWriteCallback writeCallback = writeCallbacks.remove(characteristic.getUuid());
            final byte[] data = characteristic.getValue();
            if (writeCallback != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // The whole array goes out in one write and is reported as packet 1 of
                            // 1; FastBle by default splits data into 20-byte packets and reports
                            // each, so 45 bytes would be packets 1 to 3 of 3.
                            writeCallback.onWriteSuccess(1, 1, data);
                        } else {
                            writeCallback.onWriteFailure(new BleException("write failed, status " + status));
                        }
                    }
                });
            }
        }
    }
}
