/*
 * Checks the settings screen: what each row shows from stored preferences, what choosing a new
 * value stores, and which changes post a DISCONNECT event. The test registers itself on the
 * default EventBus before any screen opens, and collects each posted event's action into posted.
 * Dialog helpers click a row and then press a dialog item or fetch its input field. The language
 * test follows the restart intent and rebuilds the main and settings screens to read their new
 * texts.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings rows, the WiFi dialogs, the unit change, DISCONNECT, the language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Each posted MainActivity.MessageEvent's action, in order. It is reset with each test
     * instance.
     */
    private final List<String> posted = new ArrayList<>();
    private SettingsActivity s;

    @Subscribe
    public void onEvent(MainActivity.MessageEvent e) throws Exception {
        // The action field is private, so it is read by reflection.
        Field f = MainActivity.MessageEvent.class.getDeclaredField("action");
        f.setAccessible(true);
        posted.add((String) f.get(e));
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
        PrefsUtils.init(RuntimeEnvironment.getApplication());
        // Registration comes before open, so events posted while a screen reacts to a choice are
        // caught.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is shared by every test, so this instance must leave it.
        EventBus.getDefault().unregister(this);
    }

    private void open() {
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private void pick(int row, String item) {
        s.findViewById(row).performClick();
        TestSupport.clickInDialog(item);
    }

    private EditText input(int row) {
        s.findViewById(row).performClick();
        // The dialog content's first child holds the input at index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) TestSupport.latestDialog().findViewById(android.R.id.content)).getChildAt(0);
        return (EditText) root.getChildAt(1);
    }

    @Test
    public void rowsShowStoredChoicesAndStoreNewOnes() {
        PrefsUtils.putInt("PREF_KEY_SETTING_DURATION_INDEX", 1);
        PrefsUtils.putLong("PREF_KEY_AUTO_SAVE_DURATION", 2000L);
        // For peak hold and auto connect, a stored 0 shows as 开 (on). Duration index 1 shows 2秒,
        // and WiFi type 1 shows the IP and port section.
        AppPrefs.setFengZhiBaoChi(0);
        AppPrefs.setAutoConnect(0);
        PrefsUtils.putInt("PREF_KEY_LIAN_JIE_TYPE_ITEM_INDEX", 1);
        AppPrefs.setWifiIp("127.0.0.5");
        AppPrefs.setWifiPort(9000);
        open();
        assertEquals(Arrays.asList("中文", "Kg", "协议1", "2秒", "WiFi", "127.0.0.5", "9000", "开", "开"),
                Arrays.asList(text(R.id.tvLan), text(R.id.tvDw), text(R.id.tvProtol), text(R.id.tvZiDongSaveDuration),
                        text(R.id.tvLianJieType), text(R.id.tvWiFiIp), text(R.id.tvWiFiPort),
                        text(R.id.tvFengZhiBaoChi), text(R.id.tvAutoConnect)));
        assertEquals(View.VISIBLE, s.findViewById(R.id.llWiFiSetting).getVisibility());

        pick(R.id.rlZiDongSaveDuration, "1秒");
        assertFalse(TestSupport.latestDialog().isShowing());
        // Choosing 1秒 stores the duration in milliseconds, 1000.
        assertEquals(1000L, AppPrefs.getAutoSaveDuration());
        pick(R.id.rlFengZhiBaoChi, "关");
        pick(R.id.rlAutoConnect, "关");
        assertFalse(AppPrefs.isFengZhiBaoChiOn() || AppPrefs.isAutoConnectOn());
        // Duration, peak hold and auto connect change no link, so nothing is posted.
        assertTrue(posted.isEmpty());

        pick(R.id.rlLianJieType, "蓝牙");
        assertEquals(View.GONE, s.findViewById(R.id.llWiFiSetting).getVisibility());
        assertTrue(AppPrefs.isConnectionTypeZero());
        // 协议1 is already selected, yet it still posts. Type and protocol choices each post
        // DISCONNECT even without a change, giving three by the end.
        pick(R.id.rlProtol, "协议1");
        assertEquals(Arrays.asList("DISCONNECT", "DISCONNECT"), posted);
        pick(R.id.rlLianJieType, "WiFi");
        assertEquals(View.VISIBLE, s.findViewById(R.id.llWiFiSetting).getVisibility());
        assertEquals(Arrays.asList("1秒", "关", "关", "WiFi"), Arrays.asList(text(R.id.tvZiDongSaveDuration),
                text(R.id.tvFengZhiBaoChi), text(R.id.tvAutoConnect), text(R.id.tvLianJieType)));
        assertEquals(3, posted.size());
    }

    @Test
    public void wifiDialogsRefuseBadValuesAndStoreGoodOnes() {
        PrefsUtils.putInt("PREF_KEY_LIAN_JIE_TYPE_ITEM_INDEX", 1);
        open();
        EditText ip = input(R.id.rlWiFiIp);
        // The dialog starts from the stored IP, which here is the default. Cancel discards the
        // edited text.
        assertEquals("192.168.21.201", ip.getText().toString());
        ip.setText("127.0.0.2");
        TestSupport.clickInDialog("取消");
        assertEquals("192.168.21.201", AppPrefs.getWifiIp());
        ip = input(R.id.rlWiFiIp);
        // 256 is out of range for an IPv4 part. The toast appears and the dialog stays open for
        // another try.
        ip.setText("127.0.0.256");
        TestSupport.clickInDialog("确定");
        assertEquals("输入正确格式", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.latestDialog().isShowing());
        ip.setText("127.0.0.1");
        TestSupport.clickInDialog("确定");
        assertFalse(TestSupport.latestDialog().isShowing());
        assertEquals("127.0.0.1", AppPrefs.getWifiIp());
        assertEquals("127.0.0.1", text(R.id.tvWiFiIp));

        EditText port = input(R.id.rlWiFiPort);
        assertEquals("8899", port.getText().toString());
        // A non-numeric port is refused silently: the dialog stays open and the stored 8899 is
        // kept.
        port.setText("8a");
        TestSupport.clickInDialog("确定");
        assertTrue(TestSupport.latestDialog().isShowing());
        assertEquals(8899, (int) AppPrefs.getWifiPort());
        port.setText("9100");
        TestSupport.clickInDialog("确定");
        assertFalse(TestSupport.latestDialog().isShowing());
        assertEquals(9100, (int) AppPrefs.getWifiPort());
        assertEquals("9100", text(R.id.tvWiFiPort));
    }

    @Test
    public void unitChangeAsksFirstAndDeletesRecordsOnlyOnConfirm() {
        open();
        TestSupport.insertRecord("2024-01-02 10:00", "", "", "1.5", "0");
        // Choosing the unit already in use closes without a warning.
        pick(R.id.rlDw, "Kg");
        assertFalse(TestSupport.latestDialog().isShowing());
        pick(R.id.rlDw, "Lb");
        assertNotNull(TestSupport.findByText(TestSupport.latestDialog().getWindow().getDecorView(),
                s.getString(R.string.xiu_gai_dan_wei_warn)));
        TestSupport.clickInDialog("取消");
        assertEquals(1, DbUtils.loadWeights(s).size());
        assertEquals("Kg", text(R.id.tvDw));
        assertTrue(posted.isEmpty());

        // Only a confirmed change deletes the records, stores Lb and posts one DISCONNECT.
        // Cancelling left the record, the Kg label and the events untouched.
        pick(R.id.rlDw, "Lb");
        TestSupport.clickInDialog("确定");
        assertEquals(0, DbUtils.loadWeights(s).size());
        assertEquals("Lb", text(R.id.tvDw));
        assertEquals("Lb", AppPrefs.getUnitName());
        assertEquals(Arrays.asList("DISCONNECT"), posted);
    }

    @Test
    public void languageChoiceRestartsAndScreensFollowIt() {
        open();
        pick(R.id.rlLan, "English");
        assertLanguage("English", "Settings", "Connect");
        pick(R.id.rlLan, "中文");
        assertLanguage("中文", "设置", "连接");
    }

    private void assertLanguage(String lan, String title, String connect) {
        // A language choice restarts through the launch screen. The new main and settings screens
        // then show the chosen language, and open() replaces s, so the next pick acts on the fresh
        // settings screen.
        Intent restart = shadowOf(s).getNextStartedActivity();
        assertEquals(MyLaunchActivity.class.getName(), restart.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(connect, ((TextView) main.get().findViewById(R.id.btnConnect)).getText().toString());
        main.destroy();
        open();
        assertEquals(lan, text(R.id.tvLan));
        assertNotNull(TestSupport.findByText(s.getWindow().getDecorView(), title));
    }
}
