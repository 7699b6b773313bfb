/*
 * Runs MainActivity under Robolectric with shadow Bluetooth: setUp enables the adapter, bonds one
 * classic device and feeds one BLE scan result, and connect drives the picker dialog and fakes the
 * GATT link. connectedAsShown then probes the UI for the connected state, and each test checks
 * toasts, the saved device and screen text after connecting and after the link ends.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import unnamed.BleException;
import unnamed.BleManager;
import unnamed.BleNotifyCallback;

/** A BLE scale found by the scan is listed and connects; its blank UUIDs make notify fail; DISCONNECT releases it. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    static final String BLE = "AA:BB:CC:DD:EE:01";
    ActivityController<MainActivity> controller;
    MainActivity main;
    BluetoothDevice ble;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
        // Granted up front, so the connect click goes straight to the device list instead of first
        // asking for location permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice classic = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(classic).setName("Classic");
        shadowOf(adapter).setBondedDevices(Collections.singleton(classic));
        ble = adapter.getRemoteDevice(BLE);
        shadowOf(ble).setName("BleScale");
        // Signal -50 and timestamp 0; the null record means the result carries no advertisement
        // data.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(ble, null, -50, 0L));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Connect, scan, pick the BLE device in the list, and let the fake peripheral accept. */
    private void connect() {
        main.findViewById(R.id.btnConnect).performClick();
        // Advances the main looper clock one second so work the click posted with a delay has run
        // before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> items = TestSupport.texts(TestSupport.latestDialog().getWindow().getDecorView());
        int c = items.indexOf("Classic:00:11:22:33:44:55");
        // Both entries must be listed, shown as name:address, with the bonded classic one first.
        assertTrue(items.toString(), c >= 0 && items.indexOf("BleScale:" + BLE) > c);
        TestSupport.clickInDialog("BleScale:" + BLE);
        // The last GATT is the one the pick just opened; the service and characteristic get random
        // UUIDs, unrelated to the ones the app uses.
        List<BluetoothGatt> gatts = shadowOf(ble).getBluetoothGatts();
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        shadowOf(gatts.get(gatts.size() - 1)).addDiscoverableService(service);
        // Status 0 with STATE_CONNECTED reports a successful connect to the app's GATT callback.
        shadowOf(ble).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The auto-save box stays ticked only while connected (else it asks to connect). */
    private boolean connectedAsShown() {
        CheckBox box = main.findViewById(R.id.cbAutoSave);
        // Unchecked first so performClick always tries to tick it; the result shows whether the
        // app let the tick stand.
        box.setChecked(false);
        box.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return box.isChecked();
    }

    @Test
    public void foundBleDeviceIsListedConnectsIsSavedAndReportsItsLoss() {
        connect();
        assertEquals(main.getString(R.string.lian_jie_cheng_gong), ShadowToast.getTextOfLatestToast());
        // Type 1 marks the saved device as BLE.
        assertEquals(1, AppPrefs.getSavedDevice().getType());
        assertEquals(BLE, AppPrefs.getSavedDevice().getAddress());
        assertTrue(connectedAsShown());

        TextView weight = main.findViewById(R.id.tvWeight), status = main.findViewById(R.id.tvStatus);
        // Filled in before the loss so the test can see that the disconnect clears the weight and
        // resets the status.
        weight.setText("1.25");
        status.setText(R.string.jie_shou);
        shadowOf(ble).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.duan_kai_lian_jie), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.wei_lian_jie), status.getText().toString());
        assertEquals("", weight.getText().toString());
        assertFalse(connectedAsShown());
    }

    @Test
    public void notifyWithTheBlankUuidsReportsFailureAndTheLinkStaysUpUntilDisconnect() {
        connect();
        // Connected but with no data, the weight stays empty and the status still shows
        // wei_lian_jie.
        assertEquals("", ((TextView) main.findViewById(R.id.tvWeight)).getText().toString());
        assertEquals(main.getString(R.string.wei_lian_jie), ((TextView) main.findViewById(R.id.tvStatus)).getText().toString());
        assertTrue(connectedAsShown());

        final BleException[] failed = new BleException[1];
        // Uses the device and UUIDs the activity holds; the failure must arrive through
        // onNotifyFailure while neither success nor data does.
        BleManager.getInstance().notify(main.bleDevice, main.writeServiceUuid, main.writeCharacteristicUuid, new BleNotifyCallback() {
            @Override public void onNotifySuccess() { fail("notify succeeded"); }
            @Override public void onCharacteristicChanged(byte[] data) { fail("data"); }
            @Override public void onNotifyFailure(BleException e) { failed[0] = e; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(failed[0]);
        // A failed notify neither closes the activity nor drops the link.
        assertFalse(main.isFinishing());
        assertTrue(connectedAsShown());

        // The DISCONNECT event on the default EventBus ends the link the same way a lost
        // connection does, with the same toast.
        EventBus.getDefault().post(new MainActivity.MessageEvent("DISCONNECT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.duan_kai_lian_jie), ShadowToast.getTextOfLatestToast());
        assertFalse(connectedAsShown());
    }
}
