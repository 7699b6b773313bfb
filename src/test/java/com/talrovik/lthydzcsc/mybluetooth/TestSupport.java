package com.talrovik.lthydzcsc.mybluetooth;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared test helpers: a fresh preference store per test, and finding views by their text.
 */
public class TestSupport {

    /** PrefsUtils keeps the first context's preferences in a static field; each test starts anew. */
    public static void resetPrefs() throws Exception {
        Field prefs = PrefsUtils.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The visible view whose text equals the given text, or null. */
    public static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Stores a weighing through the app's own DbUtils, as a save does; returns its id. */
    public static long insertRecord(String date, String name, String hno, String weight, String tare) {
        WeightRecord r = new WeightRecord();
        r.setDate(date);
        r.setName(name);
        r.setHno(hno);
        r.setWeight(weight);
        r.setUnit("Kg");
        r.setTareWeight(tare);
        return DbUtils.insertWeight(r, RuntimeEnvironment.getApplication());
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view with this text in the latest dialog and runs what it posts. */
    public static void clickInDialog(String text) {
        View view = findByText(latestDialog().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(latestDialog().getWindow().getDecorView()));
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
