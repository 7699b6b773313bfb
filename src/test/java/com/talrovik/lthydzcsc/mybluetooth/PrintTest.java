/*
 * Drives the record-search and print screen end to end, checking the exact bytes a paired
 * Bluetooth printer receives. setUp enables a shadow adapter with one bonded device named
 * "Printer", inserts four records and starts the activity. The helpers build on each other: search
 * fills the filters and reads back the list, pick sets a start or end time, connect runs the first
 * print to choose the printer and link it, and printed drains the socket after a slip. Each test
 * therefore calls connect once before any printed call. The expected slips are built by slip and
 * compared byte for byte.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import static com.talrovik.lthydzcsc.mybluetooth.BluetoothScaleTest.MAC;
import static com.talrovik.lthydzcsc.mybluetooth.BluetoothScaleTest.field;
import static com.talrovik.lthydzcsc.mybluetooth.BluetoothScaleTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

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

/** Searching records and printing slips on a Bluetooth printer, read from its socket. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * Expected slip text is encoded with this charset, so the comparison matches the bytes written
     * to the printer socket rather than Java strings.
     */
    static final Charset GB = Charset.forName("GB2312");
    /**
     * The separator row: 31 dashes and a newline. It appears after the title, between the header
     * and the items, and before the total.
     */
    static final String LINE = "-".repeat(31) + "\n";
    private BluetoothAdapter adapter;
    private ActivityController<PrintActivity> controller;
    private PrintActivity print;
    /**
     * Set only by connect. It is the read end of the printer socket's output, and each printed
     * call drains it so the next slip starts from empty.
     */
    private PipedInputStream sink;


    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        TestSupport.insertRecord("2024-05-01 08:30:00", "米", "A1", "10.5", "0.5");
        TestSupport.insertRecord("2024-05-02 09:00:00", "米", "B2", "2.25", "0");
        TestSupport.insertRecord("2024-05-03 10:00:00", "面", "A1", "7", "0");
        TestSupport.insertRecord("2024-05-04 11:00:00", "面", "C3", "1", "0");
        // The records are inserted before the activity starts, so its first list load already
        // shows all four.
        controller = Robolectric.buildActivity(PrintActivity.class).setup();
        print = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Idles the main looper first so a reload posted by a click has run. It then builds every row
     * view fresh from the adapter and keeps characters 5 to 10 of the date, for example
     * "2024-05-04 11:00:00" becomes "05-04".
     */
    private List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = print.findViewById(R.id.listView);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            dates.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvDt)).getText().toString().substring(5, 10));
        }
        return dates;
    }

    private List<String> search(String name, String hno) {
        ((EditText) print.findViewById(R.id.etHName)).setText(name);
        ((EditText) print.findViewById(R.id.etHNo)).setText(hno);
        print.findViewById(R.id.btnSearch).performClick();
        return rows();
    }

    /**
     * The dialog's content holds a DatePicker at child 0 and a TimePicker at child 1. DatePicker
     * months are zero-based, so month 4 is May. With the time at 00:00, a day of 2 yields
     * "2024-05-02 00:00".
     */
    private void pick(int id, int day) {
        print.findViewById(id).performClick();
        ViewGroup root = (ViewGroup) ((ViewGroup) TestSupport.latestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((DatePicker) root.getChildAt(0)).updateDate(2024, 4, day);
        ((TimePicker) root.getChildAt(1)).setHour(0);
        ((TimePicker) root.getChildAt(1)).setMinute(0);
        TestSupport.clickInDialog("确定");
    }

    private List<String> dialogTexts() {
        return TestSupport.texts(TestSupport.latestDialog().getWindow().getDecorView());
    }

    /** Print with no printer: picks the paired one and waits for the link. */
    private void connect() throws Exception {
        print.findViewById(R.id.btnPrint).performClick();
        // The chooser lists every bonded device as name:address under its title.
        assertEquals("[选择蓝牙设备, Printer:" + MAC + "]", dialogTexts().toString());
        TestSupport.clickInDialog("Printer:" + MAC);
        assertEquals("[正在连接…]", dialogTexts().toString());
        assertTrue(until(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(TestSupport.latestDialog().isShowing());
        // The socket is a private field, so it is read through the reflective helper. Its shadow's
        // output sink is where the activity's writes arrive.
        sink = shadowOf((BluetoothSocket) field(print.printService, "socket")).getOutputStreamSink();
    }

    private byte[] printed(int format) throws Exception {
        // The format index is stored before the click so the print reads the new choice: 0 gives
        // the summary, 1 gives per-record detail, and 2 gives detail filtered by the day and time
        // settings.
        PrefsUtils.putInt("PREF_KEY_PRINT_FORMAT_INDEX", format);
        print.findViewById(R.id.btnPrint).performClick();
        // The loading dialog shows while the slip prints; the print thread dismisses it after its last write.
        assertTrue(TestSupport.latestDialog().isShowing());
        assertTrue(until(() -> !TestSupport.latestDialog().isShowing()));
        // available() covers the whole slip only because the wait above ends after the print
        // thread's last write.
        byte[] slip = new byte[sink.available()];
        sink.readNBytes(slip, 0, slip.length);
        return slip;
    }

    /**
     * Builds a fixed run of header bytes, the GB2312 title 称重单, a second fixed run, then LINE
     * followed by the body. Only the body differs between formats.
     */
    private static byte[] slip(String body) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[]{0x1b, 'a', 0x31, 0x1b, 'W', 2});
        b.writeBytes("称重单\n".getBytes(GB));
        b.writeBytes(new byte[]{0x1b, 'W', 1, 0x1b, 'a', 0x30});
        b.writeBytes((LINE + body).getBytes(GB));
        return b.toByteArray();
    }

    @Test
    public void filtersNarrowTheListThenPrintSendsTheSummarySlipAndDeleteReloads() throws Exception {
        // Unfiltered, the list runs newest first.
        assertEquals(List.of("05-04", "05-03", "05-02", "05-01"), rows());
        // Child 1 is the 05-03 record. The weight shows with " Kg", and the row ends with its
        // delete button.
        assertEquals(List.of("2024-05-03 10:00:00", "面", "A1", "7 Kg", "删除"),
                TestSupport.texts(((ListView) print.findViewById(R.id.listView)).getChildAt(1)));
        // The filters combine. The name 米 keeps 05-02 and 05-01, and adding the number A1 keeps
        // only 05-01.
        assertEquals(List.of("05-02", "05-01"), search("米", ""));
        assertEquals(List.of("05-01"), search("米", "A1"));
        pick(R.id.tvSt, 2);
        assertEquals("2024-05-02 00:00", ((TextView) print.findViewById(R.id.tvSt)).getText().toString());
        // A start of 05-02 00:00 drops 05-01. An end of 05-04 00:00 then also drops 05-04 11:00,
        // leaving 05-03 and 05-02.
        assertEquals(List.of("05-04", "05-03", "05-02"), search("", ""));
        pick(R.id.tvEt, 4);
        assertEquals(List.of("05-03", "05-02"), search("", ""));
        // A name with no match leaves the previous list in place and only shows the no-data toast.
        assertEquals(List.of("05-03", "05-02"), search("无", ""));
        assertEquals("该条件下没有数据", ShadowToast.getTextOfLatestToast());

        connect();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The slip sums the listed rows, 7 + 2.25 = 9.25, and numbers them from 0. Its header
        // carries A1 and 面, the values of the first listed row (05-03).
        assertArrayEquals(slip("日期    " + today + "\n货号：A1   名称：面\n" + LINE + "序号     时间     重量KG\n"
                + "0      10:00    7\n1      09:00    2.25\n" + LINE + "累计 ：9.25kg\n"), printed(0));

        ListView list = print.findViewById(R.id.listView);
        // Child 0 is 05-03. After the delete is confirmed, the list reloads without the filters,
        // so 05-04 and 05-01 return beside 05-02.
        list.getChildAt(0).findViewById(R.id.btnDel).performClick();
        assertEquals("[提示, 确定删除吗？, 取消, 删除]", dialogTexts().toString());
        TestSupport.clickInDialog("删除");
        assertEquals(List.of("05-04", "05-02", "05-01"), rows());
        assertEquals(3, DbUtils.loadWeights(print).size());

        // The table is emptied behind the screen while the stale row is still shown. Its delete
        // still goes through the dialog and the reload shows nothing.
        DbUtils.deleteAllWeights(print);
        list.getChildAt(0).findViewById(R.id.btnDel).performClick();
        TestSupport.clickInDialog("删除");
        assertEquals(List.of(), rows());
        // With nothing listed, the slip drops the header line and the item rows, and totals 0kg.
        assertArrayEquals(slip("日期    " + today + "\n" + LINE + "序号     时间     重量KG\n" + LINE + "累计 ：0kg\n"), printed(0));
    }

    @Test
    public void detailFormatsPrintEachRecordAndFormatTwoFollowsTheDateAndTimeSettings() throws Exception {
        assertEquals(List.of("05-03", "05-01"), search("", "A1"));
        connect();
        // The detail format prints one block per listed record, numbered from 0. The net weight is
        // gross minus tare, for example 10.5 - 0.5 = 10.0.
        String detail = "编号：A1  序号：0\n名称：面\n日期：2024-05-03\n时间：10:00:00\n毛重：7.0\n皮重：0.0\n净重：7.0\n" + LINE
                + "编号：A1  序号：1\n名称：米\n日期：2024-05-01\n时间：08:30:00\n毛重：10.5\n皮重：0.5\n净重：10.0\n" + LINE;
        assertArrayEquals(slip(detail), printed(1));
        PrefsUtils.putInt("PREF_KEY_PRINT_FORMAT_ZDY_DAY_INDEX", 1);
        // Day index 1 removes only the date lines. It is set back to 0 before time index 1 is
        // tried, so each case removes only its own lines.
        assertArrayEquals(slip(detail.replaceAll("日期：.*\n", "")), printed(2));
        PrefsUtils.putInt("PREF_KEY_PRINT_FORMAT_ZDY_DAY_INDEX", 0);
        PrefsUtils.putInt("PREF_KEY_PRINT_FORMAT_ZDY_TIME_INDEX", 1);
        assertArrayEquals(slip(detail.replaceAll("时间：.*\n", "")), printed(2));
    }

    @Test
    public void printWithoutPrinterReportsBluetoothOffAndNoPairedDevice() {
        // A disabled adapter is reported before any device check.
        shadowOf(adapter).setEnabled(false);
        print.findViewById(R.id.btnPrint).performClick();
        assertEquals("[提示, 蓝牙未开启, 确定]", dialogTexts().toString());
        TestSupport.clickInDialog("确定");
        shadowOf(adapter).setEnabled(true);
        // When the adapter is on but has no bonded devices, the screen shows the pairing hint
        // instead of the chooser.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        print.findViewById(R.id.btnPrint).performClick();
        assertEquals("[提示, 没有已配对的蓝牙打印机，请先在系统设置中配对, 确定]", dialogTexts().toString());
    }
}
