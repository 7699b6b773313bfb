/*
 * Exercises the classic path end to end: permission explanation, bonded-device picker, bytes
 * pushed into the shadow socket, auto-connect on a second launch and the end of the stream. Real
 * worker threads run here, so field reads private members of the app's objects by reflection and
 * until polls the main looper while those threads post back.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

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

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import unnamed.BluetoothDeviceInfo;

/** The classic Bluetooth scale, through the socket the app opens. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScaleTest {
    static final String MAC = "00:11:22:33:44:55";
    static final byte[] FRAMES = {0x5A, 0x21, 0x23, 0x45, 0, 0x5A};
    private BluetoothAdapter adapter;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("Scale");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static boolean until(BooleanSupplier cond) throws InterruptedException {
        // Up to 250 rounds with 20 ms sleeps, about 5 s, idling the main looper each round so
        // runnables posted by the worker thread run.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private OutputStream feeder(MainActivity main) throws Exception {
        // Waits for the connected toast, then takes the feeder whose bytes the app's socket reads
        // as input.
        assertTrue(until(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast())));
        return shadowOf((BluetoothSocket) field(main.bluetoothSpp, "socket")).getInputStreamFeeder();
    }

    @Test
    public void connectListsBondedDevicesThenFramesShowAndAutoConnectReconnects() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.btnConnect).performClick();
        assertTrue(TestSupport.texts(TestSupport.latestDialog().getWindow().getDecorView()).contains("位置权限说明"));
        TestSupport.clickInDialog("确定");
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // Exactly one permission, coarse location, must have been requested.
        assertArrayEquals(perms, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // Request code 1 and result 0, which is PERMISSION_GRANTED, pass the grant back as the
        // system would.
        main.onRequestPermissionsResult(1, perms, new int[]{0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The picker holds only its title and the one bonded device as name:address.
        assertEquals("[选择蓝牙设备, Scale:" + MAC + "]",
                TestSupport.texts(TestSupport.latestDialog().getWindow().getDecorView()).toString());

        TestSupport.clickInDialog("Scale:" + MAC);
        OutputStream in = feeder(main);
        in.write(FRAMES);
        in.flush();
        // Polls since the bytes pass through the app's reading thread before the screen changes.
        assertTrue(until(() -> "123.45".equals(text(R.id.tvWeight))));
        assertEquals("接收", text(R.id.tvStatus));
        BluetoothDeviceInfo saved = AppPrefs.getSavedDevice();
        assertEquals(MAC, saved.getAddress());
        // Type 0 marks the saved device as classic.
        assertEquals(0, saved.getType());

        // Taken before destroy so the test can wait for the old reader thread to finish and not
        // touch the next activity.
        Thread worker = (Thread) field(main.bluetoothSpp, "worker");
        controller.destroy();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // Shadow devices and toasts are reset so the second launch cannot match the first connect
        // toast.
        ShadowBluetoothDevice.reset();
        ShadowToast.reset();
        // With this preference at 0, the next start reconnects to the saved device by itself
        // without showing a QMUIDialog.
        PrefsUtils.putInt("PREF_KEY_SELECT_AUTO_CONNECT_ITEM_INDEX", 0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertFalse(TestSupport.latestDialog() instanceof com.qmuiteam.qmui.widget.dialog.QMUIDialog);
        in = feeder(main);
        in.write(new byte[]{0x5A, 0x10, 0, 0x70, 0, 0x5A});
        in.flush();
        assertTrue(until(() -> "7.0".equals(text(R.id.tvWeight))));

        // Closing the feeder ends the app's input stream, which it reports as a lost link and
        // clears the weight.
        in.close();
        assertTrue(until(() -> "连接已断开".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("未连接", text(R.id.tvStatus));
        assertEquals("", text(R.id.tvWeight));
    }

    @Test
    public void bluetoothOffGivesItsMessage() {
        // With the adapter off, the click shows only a notice dialog.
        shadowOf(adapter).setEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btnConnect).performClick();
        assertEquals("[提示, 蓝牙未开启, 确定]",
                TestSupport.texts(TestSupport.latestDialog().getWindow().getDecorView()).toString());
    }
}
