/*
 * Opens the smaller screens and checks what each does when started. It also advances the main
 * looper's clock to observe frame animations. The privacy page is reached from two entry rows
 * through one helper, which follows the started intent and builds the launched activity from it.
 * The frame helper identifies the animation's current picture by the resource id its drawable was
 * created from, so tests compare ids rather than images.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The privacy page from main and settings, YSSMActivity, the animations, the small screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetPrefs();
    }

    private static void idle(long ms) {
        // Runs tasks due within the next ms of looper time, which is how animation frames advance
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int frame(ImageView view) {
        // The resource id of the drawable currently on the view, read from its shadow.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void privacyPageFrom(Activity from, int row) {
        from.findViewById(row).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MyLaunchActivity.class.getName(), intent.getComponent().getClassName());
        // The extra "key" set to "1" makes the launch screen show the privacy content with no
        // dialog, not its usual start flow.
        assertEquals("1", intent.getStringExtra("key"));
        MyLaunchActivity page = Robolectric.buildActivity(MyLaunchActivity.class, intent).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, page.findViewById(R.id.launch_con_node).getVisibility());
        assertEquals(page.getString(R.string.user_private), ((TextView) page.findViewById(R.id.launch_title)).getText().toString());
        page.findViewById(R.id.launch_exitBtn).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void privacyPageOpensFromMainAndSettingsAndExitCloses() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        privacyPageFrom(main.get(), R.id.tvYssm);
        main.destroy();
        privacyPageFrom(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.rlYssm);
    }

    @Test
    public void yssmShowsItsTitleAndBackCloses() {
        YSSMActivity a = Robolectric.buildActivity(YSSMActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(TestSupport.findByText(root, "隐私申明"));
        assertNotNull(TestSupport.findByText(root, a.getString(R.string.yssm_text)));
        TestSupport.findByText(root, "Back").performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void mainLoadingPlaysOnceAndHides() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView loading = main.get().findViewById(R.id.ivMainLoding);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The loading image starts on loading_1. After 1000 ms it rests on loading_4 and is
        // hidden, so it plays once.
        assertEquals(R.drawable.loading_1, frame(loading));
        idle(1000);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(R.drawable.loading_4, frame(loading));
        main.destroy();
    }

    @Test
    public void testActivityLoopsAndItsButtonToasts() {
        TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
        ImageView dots = a.findViewById(R.id.dotsLoadingView);
        // After 1000 ms the dots are still changing frame 50 ms later and remain visible. Together
        // with the "repeat" log entry, this shows the animation loops.
        idle(1000);
        int before = frame(dots);
        idle(50);
        assertNotEquals(before, frame(dots));
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertTrue(ShadowLog.getLogsForTag("TestActivity").stream().anyMatch(l -> l.msg.equals("repeat")));
        a.findViewById(R.id.testBtn).performClick();
        assertEquals("Clicked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void indexAndExportedFilesOpen() {
        // The exported-files list starts empty because no export has run in this test.
        assertNotNull(Robolectric.buildActivity(IndexActivity.class).setup().get().findViewById(R.id.tvWeight));
        ListView list = Robolectric.buildActivity(ExportedFilesActivity.class).setup().get().findViewById(R.id.listView);
        assertEquals(0, list.getAdapter().getCount());
    }
}
