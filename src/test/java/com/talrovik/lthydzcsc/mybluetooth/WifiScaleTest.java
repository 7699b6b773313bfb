/*
 * Runs MainActivity against a loopback ServerSocket that plays the scale: the test accepts the
 * app's TCP connection, writes 0x5A-headed frames and polls the main looper until the weight view,
 * status text, toasts or database reflect them. setUp resets preferences and opens the server on a
 * free port before each test. Then either wifi() or the settings screen points the app at that
 * server, open() builds the activity and records every weight-view text in shown, and connect()
 * clicks Connect and accepts the app's connection. Because the app reads on its own thread, the
 * helpers until, show and hold sleep and idle the looper instead of asserting at once. The last
 * test calls FrameParser directly.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A scale on a loopback TCP server, saving, auto-save, zero and shutdown. */
@RunWith(RobolectricTestRunner.class)
public class WifiScaleTest {
    /**
     * Traced through f: W1 is 0x21 0x23 0x45 (shown as 123.45), W2 is 0x20 0x50 0x00, ZERO is 0x20
     * 0x00 0x00, and SMALL is 0x20 0x00 0x15 (shown as 0.15).
     */
    static final byte[] W1 = f(2, 12345), W2 = f(2, 5000), ZERO = f(2, 0), SMALL = f(2, 15);
    ServerSocket server;
    Socket scale;
    ActivityController<MainActivity> ctl;
    MainActivity a;
    final List<String> shown = new ArrayList<>();

    /** Status byte (decimal count, top digit) and two BCD bytes for the number n. */
    static byte[] f(int dec, int n) {
        // dec goes to the high nibble and the ten-thousands digit to the low nibble, so n must be
        // below 100000 or its top digit spills into dec; for example, f(1, 500) gives 0x10 0x05
        // 0x00.
        return new byte[]{(byte) (dec << 4 | n / 10000), bcd(n / 100 % 100), bcd(n % 100)};
    }

    static byte bcd(int x) {
        // x must be 0 to 99; for example, bcd(45) is 4 << 4 | 5, which is 0x45.
        return (byte) (x / 10 << 4 | x % 10);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
        PrefsUtils.init(RuntimeEnvironment.getApplication());
        PrefsUtils.putString("PREF_KEY_SETTING_LANGUAGE", "en");
        // Port 0 lets the system choose a free port. The 5000 ms accept timeout makes connect()
        // fail with SocketTimeoutException instead of hanging if the app never connects.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        // ctl is null when a test never opened the activity or already destroyed it, as
        // failureCommandsAndLoss does.
        if (ctl != null) ctl.destroy();
        server.close();
        if (scale != null) scale.close();
    }

    void wifi(int port) {
        // Connection type 1 with this address and port is what makes Connect open a TCP socket to
        // the test's server, as connect() relies on.
        PrefsUtils.putInt("PREF_KEY_LIAN_JIE_TYPE_ITEM_INDEX", 1);
        AppPrefs.setWifiIp("127.0.0.1");
        AppPrefs.setWifiPort(port);
    }

    void open() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        // The watcher is attached after setup, so shown holds only texts set once frames arrive;
        // afterTextChanged also fires when the same text is set again, so each frame adds one
        // entry.
        v(R.id.tvWeight).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int j, int k) {}
            public void onTextChanged(CharSequence s, int i, int j, int k) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
    }

    TextView v(int id) {
        return a.findViewById(id);
    }

    String t(int id) {
        return v(id).getText().toString();
    }

    String s(int res) {
        return a.getString(res);
    }

    boolean toast(int res) {
        return s(res).equals(ShadowToast.getTextOfLatestToast());
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void until(BooleanSupplier c) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, idling the looper so that posted UI updates
        // run; the final assert fails if the condition never held.
        for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(c.getAsBoolean());
    }

    void connect() throws Exception {
        v(R.id.btnConnect).performClick();
        // Blocks until the app connects, or throws after the 5 s timeout set in setUp.
        scale = server.accept();
        until(() -> toast(R.string.lian_jie_cheng_gong));
        assertFalse(TestSupport.latestDialog().isShowing());
    }

    /** The scale sends these frames (a frame is read when the next header comes). */
    void send(byte[]... frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] fr : frames) {
            // Each frame becomes five bytes: 0x5A, the three frame bytes and a 0. The final lone
            // 0x5A lets the last frame be taken.
            out.write(0x5A);
            out.write(fr);
            out.write(0);
        }
        out.write(0x5A);
        scale.getOutputStream().write(out.toByteArray());
    }

    /** Sends the frames and waits until each has reached the weight view. */
    void show(byte[]... frames) throws Exception {
        // Counting from the current size keeps texts recorded before this call from ending the
        // wait early.
        int n = shown.size() + frames.length;
        send(frames);
        until(() -> shown.size() >= n);
    }

    /** Keeps sending the frame, as a scale does, until the reading is stable. */
    void hold(byte[] fr) throws Exception {
        // Resends every 100 ms, up to 50 times, because a reading becomes stable only after
        // repeated equal frames.
        for (int i = 0; i < 50 && !t(R.id.tvStatus).equals(s(R.string.weng_ding)); i++) {
            send(fr);
            Thread.sleep(100);
            idle();
        }
        assertEquals(s(R.string.weng_ding), t(R.id.tvStatus));
    }

    void save(int toast) {
        v(R.id.btnSave).performClick();
        assertTrue(toast(toast));
    }

    void dialogSays(int res) {
        assertTrue(TestSupport.latestDialog().isShowing());
        assertTrue(TestSupport.texts(TestSupport.latestDialog().getWindow().getDecorView()).contains(s(res)));
    }

    void edit(String from, String to) {
        ((EditText) TestSupport.findByText(TestSupport.latestDialog().getWindow().getDecorView(), from)).setText(to);
        TestSupport.clickInDialog("确定");
    }

    String now() {
        // Seconds are fixed at 00, and both the minute before and the minute after a save are
        // kept, in case the minute turns between them.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date());
    }

    @Test
    public void weighOverWifiSaveAndDisconnectFromSettings() throws Exception {
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        set.findViewById(R.id.rlLianJieType).performClick();
        TestSupport.clickInDialog("WiFi");
        set.findViewById(R.id.rlWiFiIp).performClick();
        edit(AppPrefs.getWifiIp(), "127.0.0.1");
        set.findViewById(R.id.rlWiFiPort).performClick();
        // edit finds the EditText by its current text, so the port dialog must show 8899 here.
        edit("8899", "" + server.getLocalPort());
        // This record exists before the activity opens, so it fills row 1 with 10 Kg.
        TestSupport.insertRecord("2024-01-02 03:04", "Pear", "P9", "10", "0");
        open();
        v(R.id.etHName).setText("Apple");
        v(R.id.etHNo).setText("A1");
        connect();

        show(W1);
        assertEquals("123.45", t(R.id.tvWeight));
        assertEquals(s(R.string.jie_shou), t(R.id.tvStatus));
        // A reading that is received but not yet stable is refused with bu_man_zu_tiao_jian.
        save(R.string.bu_man_zu_tiao_jian);
        hold(W1);
        String before = now();
        save(R.string.save_success);
        List<String> at = Arrays.asList(before, now());
        assertEquals(Arrays.asList("1", "2024-01-02", "03:04:00", "10 Kg", "2", "123.45 Kg", "123.45", "Kg"),
                Arrays.asList(t(R.id.tvXuHao), t(R.id.tvDate), t(R.id.tvTime), t(R.id.tvWeight2),
                        t(R.id.tvXuHao2), t(R.id.tvWeight22), t(R.id.tvLeiJi), t(R.id.tvLeiJiDw)));
        assertTrue(at.contains(t(R.id.tvDate2) + " " + t(R.id.tvTime2)));
        WeightRecord r = DbUtils.loadRecentWeights(a, 1).get(0);
        assertEquals(Arrays.asList("Apple", "A1", "123.45", "Kg"), Arrays.asList(r.getName(), r.getHno(), r.getWeight(), r.getUnit()));
        // The same stable reading is not stored twice, even after further frames.
        show(W1, W1);
        save(R.string.yi_jing_bao_cun_guo);

        // A zero between loads clears the earlier save, so W2 starts as received again.
        show(ZERO, W2);
        assertEquals(s(R.string.jie_shou), t(R.id.tvStatus));
        hold(W2);
        save(R.string.save_success);
        // 173.45 is 123.45 plus 50, the two weighings saved in this test.
        assertEquals(Arrays.asList("2", "123.45 Kg", "3", "50 Kg", "173.45"), Arrays.asList(t(R.id.tvXuHao),
                t(R.id.tvWeight2), t(R.id.tvXuHao2), t(R.id.tvWeight22), t(R.id.tvLeiJi)));

        set.findViewById(R.id.rlLianJieType).performClick();
        // Changing the connection type drops the link; read returns -1 only if the app closed its
        // socket, and otherwise the 2 s timeout fails the test.
        TestSupport.clickInDialog("Bluetooth");
        until(() -> toast(R.string.duan_kai_lian_jie));
        assertEquals("", t(R.id.tvWeight));
        assertEquals(s(R.string.wei_lian_jie), t(R.id.tvStatus));
        scale.setSoTimeout(2000);
        assertEquals(-1, scale.getInputStream().read());
    }

    @Test
    public void autoSaveNeedsALinkAndSavesAStableReadingBeyondTheToleranceOnce() throws Exception {
        wifi(server.getLocalPort());
        open();
        CheckBox box = (CheckBox) v(R.id.cbAutoSave);
        // Without a link, the box stays unchecked and a dialog asks for a device.
        box.performClick();
        assertFalse(box.isChecked());
        dialogSays(R.string.qing_lian_jie_she_bei);
        connect();
        box.performClick();
        assertTrue(box.isChecked());

        show(SMALL);
        hold(SMALL);
        // 0.15 is stable but neither auto-saved nor accepted by a manual save.
        show(SMALL, SMALL);
        assertEquals("0.15", t(R.id.tvWeight));
        assertTrue(DbUtils.loadWeights(a).isEmpty());
        save(R.string.bu_man_zu_tiao_jian);

        show(W1);
        hold(W1);
        // Three more frames after stability give auto-save several chances, yet exactly one record
        // results.
        show(W1, W1, W1);
        assertTrue(toast(R.string.save_success));
        assertEquals(1, DbUtils.loadWeights(a).size());
        assertEquals("123.45 Kg", t(R.id.tvWeight2));

        // A row written directly with SQL; after it, the stable W2 is not stored. The count stays
        // at the saved record plus this row, and the saved_chao_yiqian dialog shows instead.
        new DatabaseHelper(a).getWritableDatabase().execSQL(
                "insert into weight values (1001, '', '', 0, 1, 'Kg', '0')");
        show(ZERO, W2);
        hold(W2);
        show(W2, W2);
        dialogSays(R.string.saved_chao_yiqian);
        assertEquals(2, DbUtils.loadWeights(a).size());
    }

    @Test
    public void failureCommandsAndLoss() throws Exception {
        // Binding and then closing yields a port nothing listens on, so the connection attempt
        // fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        wifi(closed.getLocalPort());
        closed.close();
        open();
        v(R.id.btnZhiLin).performClick();
        dialogSays(R.string.qing_lian_jie_she_bei);
        v(R.id.btnGuanJi).performClick();
        dialogSays(R.string.qing_lian_jie_she_bei);
        v(R.id.btnConnect).performClick();
        until(() -> toast(R.string.lian_jie_shi_bai));
        assertFalse(TestSupport.latestDialog().isShowing());

        // The port is changed without reopening, and the next Connect uses the new value.
        AppPrefs.setWifiPort(server.getLocalPort());
        connect();
        v(R.id.btnZhiLin).performClick();
        v(R.id.btnGuanJi).performClick();
        dialogSays(R.string.guan_ji_warn);
        TestSupport.clickInDialog(s(R.string.confirm));
        assertFalse(TestSupport.latestDialog().isShowing());
        scale.setSoTimeout(500);
        // Only the timeout passes: any byte read within 500 ms fails the test.
        try {
            fail("got " + scale.getInputStream().read());
        } catch (SocketTimeoutException blankCommandsSendNothing) {
        }
        // The latest toast is still the connection success, so neither command showed a toast.
        assertTrue(toast(R.string.lian_jie_cheng_gong));
        show(W1);
        assertEquals("123.45", t(R.id.tvWeight));

        // Closing the scale's end makes the app's read end, and it then clears the weight and
        // reports the disconnect.
        scale.close();
        until(() -> toast(R.string.duan_kai_lian_jie));
        assertEquals("", t(R.id.tvWeight));
        assertEquals(s(R.string.wei_lian_jie), t(R.id.tvStatus));

        // Taken before destroy so the test can check that destroying the activity ends the parser
        // thread within 2 s.
        Thread parser = (Thread) BluetoothScaleTest.field(a, "parserThread");
        ctl.destroy();
        // Set to null so tearDown does not destroy the activity a second time.
        ctl = null;
        parser.join(2000);
        assertFalse(parser.isAlive());
    }

    @Test
    public void peakHoldKeepsAFallingReadingForUpToSixFalls() throws Exception {
        wifi(server.getLocalPort());
        PrefsUtils.putInt("PREF_KEY_SELECT_FENG_ZHI_BAO_CHI_ITEM_INDEX", 0);
        open();
        connect();
        // With dec 1, 500 is shown as 50.0. It and the next seven falls all show 50.0, at 330 the
        // held value yields to 33.0, the rise to 60.0 shows at once, and 0 shows as 0.0.
        show(f(1, 500), f(1, 400), f(1, 390), f(1, 380), f(1, 370), f(1, 360), f(1, 350), f(1, 340),
                f(1, 330), f(1, 600), f(1, 0));
        List<String> want = new ArrayList<>(Collections.nCopies(8, "50.0"));
        want.addAll(Arrays.asList("33.0", "60.0", "0.0"));
        assertEquals(want, shown);
        assertEquals(s(R.string.feng_zhi), t(R.id.tvStatus));
    }

    String p(int... b) {
        // The bytes are boxed because parseFrame takes a Byte array.
        Byte[] in = new Byte[b.length];
        for (int i = 0; i < b.length; i++) in[i] = (byte) b[i];
        WeightResult r = FrameParser.parseFrame(in);
        // Returns null for a rejected frame; otherwise the weight text, with "!" when getQianYa is
        // true.
        return r == null ? null : r.getWeight() + (r.getQianYa() ? "!" : "");
    }

    @Test
    public void frameParserReadsDecimalsSignAndZeroAndRejectsBadFrames() {
        // 0x01 is dec 0 with top digit 1. In 0x11, 0x30 and 0xA1, the low nibble of the high half
        // sets 1, 3 and 2 decimals. 0x80 adds the minus sign, and 0x40 in 0xC1 sets the "!" flag.
        assertEquals("12345", p(0x5A, 0x01, 0x23, 0x45, 0));
        assertEquals("1234.5", p(0x5A, 0x11, 0x23, 0x45, 0));
        assertEquals("0.123", p(0x5A, 0x30, 0x01, 0x23, 0));
        assertEquals("-123.45", p(0x5A, 0xA1, 0x23, 0x45, 0));
        assertEquals("-12345!", p(0x5A, 0xC1, 0x23, 0x45, 0));
        // A zero with the sign bit set shows no minus sign but keeps its decimals.
        assertEquals("0.00", p(0x5A, 0xA0, 0, 0, 0));
        assertEquals("0", p(0x5A, 0x80, 0, 0, 0));
        // Rejected: a wrong header, four bytes and six bytes; a frame must be exactly five bytes
        // from 0x5A.
        assertNull(p(0x5B, 0x21, 0x23, 0x45, 0));
        assertNull(p(0x5A, 0x21, 0x23, 0x45));
        assertNull(p(0x5A, 0x21, 0x23, 0x45, 0, 0));
    }
}
