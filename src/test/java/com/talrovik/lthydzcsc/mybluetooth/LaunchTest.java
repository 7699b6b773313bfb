/*
 * Starts MyLaunchActivity on fresh preferences and drives the PrivacyDialog it shows: agreeing
 * starts MainActivity and is remembered, declining finishes with nothing started and asks again,
 * and the privacy link swaps the dialog for an in-page view that its exit button closes.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The consent dialog on a first start, and what each choice does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Cleared before each test so every run starts as a first launch with no choice stored.
        TestSupport.resetPrefs();
    }

    @Test
    public void agreeOpensMainAndLaterStartsSkipTheDialog() {
        MyLaunchActivity launch = Robolectric.buildActivity(MyLaunchActivity.class).setup().get();
        Dialog dialog = TestSupport.latestDialog();
        assertTrue(dialog instanceof PrivacyDialog);
        assertTrue(dialog.isShowing());
        String content = launch.getString(R.string.user_content);
        // The dialog body must read exactly user_content.
        assertEquals(content, ((TextView) dialog.findViewById(R.id.userArgTv)).getText().toString());

        dialog.findViewById(R.id.agreeBtn).performClick();
        assertFalse(dialog.isShowing());
        // Agreeing dismisses the dialog and finishes the launch activity.
        assertTrue(launch.isFinishing());
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is replayed into MainActivity to show it opens with its weight view.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertNotNull(main.get().findViewById(R.id.tvWeight));
        main.destroy();

        MyLaunchActivity again = Robolectric.buildActivity(MyLaunchActivity.class).setup().get();
        // The same dialog object is still the latest, so the second launch showed no new one and
        // went straight to MainActivity.
        assertSame(dialog, TestSupport.latestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void notAgreeClosesAndAsksAgainNextTime() {
        MyLaunchActivity launch = Robolectric.buildActivity(MyLaunchActivity.class).setup().get();
        Dialog dialog = TestSupport.latestDialog();
        dialog.findViewById(R.id.notAgreeBtn).performClick();
        assertTrue(launch.isFinishing());
        // No next activity: declining only finishes.
        assertNull(shadowOf(launch).getNextStartedActivity());

        Robolectric.buildActivity(MyLaunchActivity.class).setup();
        // A new, showing dialog proves the refusal was not stored.
        assertTrue(TestSupport.latestDialog() != dialog && TestSupport.latestDialog().isShowing());
    }

    @Test
    public void linkShowsThePrivacyPageAndExitBringsTheDialogBack() {
        MyLaunchActivity launch = Robolectric.buildActivity(MyLaunchActivity.class).setup().get();
        Dialog dialog = TestSupport.latestDialog();
        TextView text = dialog.findViewById(R.id.userArgTv);
        Spanned spanned = (Spanned) text.getText();
        // The first clickable span must cover exactly the user_private text.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(launch.getString(R.string.user_private),
                spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());

        // Clicking the link hides the dialog and shows launch_con_node titled with user_private.
        links[0].onClick(text);
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.launch_con_node).getVisibility());
        assertEquals(launch.getString(R.string.user_private),
                ((TextView) launch.findViewById(R.id.launch_title)).getText().toString());

        // Exit hides the page again and reshows the very same dialog, leaving the activity open
        // for a choice.
        launch.findViewById(R.id.launch_exitBtn).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, launch.findViewById(R.id.launch_con_node).getVisibility());
        assertFalse(launch.isFinishing());
    }
}
