/*
 * Covers the saved-record list, the export to .xls and the exported-file entries. It opens the log
 * from the main screen and checks row order, single delete and delete-all. Export is checked
 * through the filtered spreadsheet's cells and column widths, its generated file name, sharing
 * limited to one package, entry deletion, the no-match toast and a storage-permission refusal. The
 * row helpers build rows fresh from the adapter rather than using laid-out children, and export
 * grants storage permission before the activity starts.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.ExportFile;

/** The record list, the .xls export, its list, sharing and deleting. */
@RunWith(RobolectricTestRunner.class)
public class RecordsExportTest {
    /**
     * The Robolectric application, used for database calls and to grant, deny or resolve against
     * the package manager.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
    }

    /**
     * Every record gets a tare of "0". The return value is whatever TestSupport.insertRecord
     * returns; one test expects 1 from it after delete-all.
     */
    private long rec(String date, String name, String hno, String weight) {
        return TestSupport.insertRecord(date, name, hno, weight, "0");
    }

    /**
     * Passing a null convertView builds a new row view, so this works whether or not the ListView
     * has laid out its children.
     */
    private static List<String> row(Activity a, int i) {
        ListView list = a.findViewById(R.id.listView);
        return TestSupport.texts(list.getAdapter().getView(i, null, list));
    }

    private static int count(Activity a) {
        return ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount();
    }

    /**
     * Clicks a view inside a freshly built row. It relies on the adapter attaching listeners in
     * getView.
     */
    private static void click(Activity a, int i, int id) {
        ListView list = a.findViewById(R.id.listView);
        list.getAdapter().getView(i, null, list).findViewById(id).performClick();
    }

    /**
     * m is a calendar month and is shifted to the zero-based DatePicker month. Minutes are always
     * 0, so the label reads yyyy-MM-dd HH:00.
     */
    private static void pick(Activity a, int id, int y, int m, int d, int h) {
        a.findViewById(id).performClick();
        View root = TestSupport.latestDialog().getWindow().getDecorView();
        find(root, DatePicker.class).updateDate(y, m - 1, d);
        find(root, TimePicker.class).setHour(h);
        find(root, TimePicker.class).setMinute(0);
        TestSupport.clickInDialog(a.getString(R.string.confirm));
    }

    /**
     * A depth-first search that returns the first view of the type, or null when the tree has
     * none.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    private ExportActivity export() {
        // Granting before setup keeps the activity from requesting permission on create; the
        // denial test shows the request that follows otherwise.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ExportActivity.class).setup().get();
    }

    /**
     * A successful export toasts save_success, a comma, then the file name. The name is what
     * follows the prefix, and a toast without that prefix fails with the toast as the message.
     */
    private String exported(ExportActivity a) {
        a.findViewById(R.id.btnExport).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        String prefix = a.getString(R.string.save_success) + ",";
        assertTrue(toast, toast.startsWith(prefix));
        return toast.substring(prefix.length());
    }

    @Test
    public void viewLogListsNewestFirstDeletesAfterAskingAndOpensExport() {
        // An empty table shows the empty view.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(ChengZhongListActivity.class).setup().get()
                .findViewById(R.id.emptyView).getVisibility());
        rec("2024-03-01 10:00:00", "A", "1", "12.5");
        rec("2024-03-02 11:30:45", "B", "2", "3");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnViewLog).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        main.destroy();
        assertEquals(ChengZhongListActivity.class.getName(), next.getComponent().getClassName());
        ChengZhongListActivity list = Robolectric.buildActivity(ChengZhongListActivity.class, next).setup().get();
        String del = list.getString(R.string.del);
        assertEquals(View.GONE, list.findViewById(R.id.emptyView).getVisibility());
        // Seconds are not shown: 11:30:45 is listed as 11:30:00. Weights get " Kg", and the newer
        // record comes first.
        assertEquals(Arrays.asList("2024-03-02 11:30:00", "B", "2", "3 Kg", del), row(list, 0));
        assertEquals(Arrays.asList("2024-03-01 10:00:00", "A", "1", "12.5 Kg", del), row(list, 1));

        click(list, 0, R.id.btnDel);
        assertTrue(TestSupport.texts(TestSupport.latestDialog().getWindow().getDecorView())
                .contains(list.getString(R.string.que_ding_shan_qu)));
        // Cancel keeps both rows. Confirming removes row 0 (B), leaving A.
        TestSupport.clickInDialog(list.getString(R.string.cancel));
        assertEquals(2, count(list));
        click(list, 0, R.id.btnDel);
        TestSupport.clickInDialog(del);
        assertEquals(1, count(list));
        assertEquals("A", row(list, 0).get(1));

        list.findViewById(R.id.btnDelAll).performClick();
        assertTrue(TestSupport.texts(TestSupport.latestDialog().getWindow().getDecorView())
                .contains(list.getString(R.string.que_ding_quan_bu_shan_qu)));
        TestSupport.clickInDialog(del);
        assertEquals(0, count(list));
        assertEquals(0, DbUtils.loadWeights(app).size());
        // After delete-all, the next insert is expected to get 1.
        assertEquals(1, rec("2024-03-03 09:00:00", "C", "3", "1"));

        list.findViewById(R.id.btnExport).performClick();
        assertEquals(ExportActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exportWritesTheFilteredRecordsToXlsAndListsTheEntry() throws Exception {
        PrefsUtils.init(app);
        // Unit index 1 changes only the total row's unit below. The record rows still read Kg.
        PrefsUtils.putInt("PREF_KEY_SETTING_DANWEI_INDEX", 1);
        rec("2024-03-01 10:00:00", "A", "1", "12.5");
        rec("2024-03-02 10:00:00", "A", "1", "7.5");
        rec("2024-03-01 11:00:00", "A", "2", "1");
        rec("2024-03-01 12:00:00", "B", "1", "1");
        rec("2024-02-29 23:59:00", "A", "1", "1");
        // Only the first two records pass the A/1 filter between 03-01 00:00 and 03-03 00:00. A/2
        // and B/1 fail on name or number, 02-29 23:59 falls before the start, and 03-03 00:00 at
        // the end boundary is left out.
        rec("2024-03-03 00:00:00", "A", "1", "1");
        ExportActivity a = export();
        ((TextView) a.findViewById(R.id.etHName)).setText("A");
        ((TextView) a.findViewById(R.id.etHNo)).setText("1");
        pick(a, R.id.tvSt, 2024, 3, 1, 0);
        pick(a, R.id.tvEt, 2024, 3, 3, 0);
        assertEquals("2024-03-01 00:00", ((TextView) a.findViewById(R.id.tvSt)).getText().toString());
        assertEquals("2024-03-03 00:00", ((TextView) a.findViewById(R.id.tvEt)).getText().toString());

        String name = exported(a);
        // The name joins the name filter, the number filter, the start and end as yyyyMMddHHmmss,
        // and a 14-digit stamp, with ".xls" on the end.
        assertTrue(name, name.matches("A_1_20240301000000_20240303000000_\\d{14}\\.xls"));
        assertEquals(Arrays.asList(a.getString(R.string.huo_wu_ming_chen), "A", a.getString(R.string.bian_hao), "1",
                a.getString(R.string.kai_shi_shi_jian), "2024-03-01 00:00:00", a.getString(R.string.jie_shu_shi_jian),
                "2024-03-03 00:00:00", name, a.getString(R.string.fen_xiang), a.getString(R.string.del)), row(a, 0));

        // The file is read back from the _MyApp folder under external storage.
        Workbook book = Workbook.getWorkbook(new File(Environment.getExternalStorageDirectory(), "_MyApp/" + name));
        Sheet s = book.getSheet(0);
        // Four rows: the header, the two matches newest first, and a total of 12.5 + 7.5 = 20.
        assertEquals(4, s.getRows());
        String[][] want = {
                {a.getString(R.string.huo_wu_ming_chen), a.getString(R.string.bian_hao),
                        a.getString(R.string.ri_qi_shi_jian), a.getString(R.string.zhong_liang), a.getString(R.string.dan_wei)},
                {"A", "1", "2024-03-02 10:00:00", "7.5", "Kg"},
                {"A", "1", "2024-03-01 10:00:00", "12.5", "Kg"},
                {"总计", "", "", "20", "Lb"}};
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 5; c++) {
                assertEquals(r + "," + c, want[r][c], s.getCell(c, r).getContents());
            }
        }
        // The total is stored as a number cell, not text.
        assertEquals(20.0, ((NumberCell) s.getCell(3, 3)).getValue(), 0);
        // getSize reports widths in 256ths of a character. Column 2, the date, only needs at least
        // 21 characters, so its 0 entry is never compared.
        int[] widths = {10, 6, 0, 6, 6};
        for (int c = 0; c < 5; c++) {
            int w = s.getColumnView(c).getSize();
            assertTrue(c + ":" + w, c == 2 ? w >= 21 * 256 : w == widths[c] * 256);
        }
        book.close();
    }

    @Test
    public void entryIsSharedToWeChatOnlyAndDeletedAfterAsking() throws Exception {
        rec("2024-03-01 10:00:00", "A", "1", "12.5");
        ExportActivity a = export();
        String name = exported(a);
        // With no filters, each of the four name parts falls back to its placeholder string.
        assertTrue(name, name.startsWith(a.getString(R.string.wei_xuan_huo_wu_ming_chen) + "_"
                + a.getString(R.string.wei_xuan_bian_hao) + "_" + a.getString(R.string.mei_you_kai_shi_shi_jian)
                + "_" + a.getString(R.string.mei_you_jie_shu_shi_jian) + "_"));
        assertEquals("未选择时间", row(a, 0).get(3));
        assertEquals("未选择时间", row(a, 0).get(5));
        File file = new File(Environment.getExternalStorageDirectory(), "_MyApp/" + name);
        // The share lookup is keyed by this type, so the resolve infos below must be registered
        // against a matching intent.
        Intent send = new Intent(Intent.ACTION_SEND).setType(ExportActivity.getMimeType(file.getPath()));

        // When only another package can take the send, the share toasts and starts nothing.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, share("com.other.app"));
        click(a, 0, R.id.btnShare);
        assertEquals("请确认是否安装了微信.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Once com.tencent.mm resolves, a chooser is started around a send intent pinned to that
        // package, streaming the exported file.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, share("com.tencent.mm"));
        click(a, 0, R.id.btnShare);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm", inner.getPackage());
        assertEquals(file.getAbsolutePath(), ((Uri) inner.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        click(a, 0, R.id.btnDel);
        TestSupport.clickInDialog(a.getString(R.string.cancel));
        assertEquals(1, count(a));
        click(a, 0, R.id.btnDel);
        TestSupport.clickInDialog(a.getString(R.string.del));
        assertEquals(0, count(a));
        assertEquals(0, DbUtils.loadExportFiles(app).size());
    }

    /**
     * A minimal resolve entry: only the package and an activity name under it are set.
     */
    private static ResolveInfo share(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        return info;
    }

    @Test
    public void noMatchToastsAndDeniedStorageClosesTheScreen() {
        rec("2024-03-01 10:00:00", "A", "1", "12.5");
        ExportActivity a = export();
        ((TextView) a.findViewById(R.id.etHName)).setText("Z");
        // No record matches the name Z, so the export toasts and adds no entry.
        a.findViewById(R.id.btnExport).performClick();
        assertEquals(a.getString(R.string.gai_tiao_jian_xia_mei_you_shu_ju_ke_dao_chu), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(a));

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExportActivity denied = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // Without the permission the activity asks for it and stays open until the result arrives.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(denied.isFinishing());
        // Feeding a denial back through the same request code closes the screen.
        denied.onRequestPermissionsResult(shadowOf(denied).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    @Test
    public void loadExportFilesKeepsStartAndEndApart() {
        // The four cases cover start only, end only, both, and neither, so a mix-up between the
        // two fields would show.
        String[][] cases = {{"2024-03-01 08:00", null}, {null, "2024-03-02 09:00"},
                {"2024-03-01 08:00", "2024-03-02 09:00"}, {null, null}};
        for (String[] c : cases) {
            ExportFile f = new ExportFile();
            f.setStartTime(c[0]);
            f.setEndTime(c[1]);
            DbUtils.insertExportFile(f, app);
        }
        List<ExportFile> got = DbUtils.loadExportFiles(app);
        for (int i = 0; i < 4; i++) {
            // Entries load newest first, so get(0) is the last insert (cases[3]). A set time gains
            // ":00", for example "2024-03-02 09:00" becomes "2024-03-02 09:00:00", and each null
            // becomes 未选择时间 on its own side.
            String[] c = cases[3 - i];
            assertEquals(c[0] == null ? "未选择时间" : c[0] + ":00", got.get(i).getStartTime());
            assertEquals(c[1] == null ? "未选择时间" : c[1] + ":00", got.get(i).getEndTime());
        }
    }
}
