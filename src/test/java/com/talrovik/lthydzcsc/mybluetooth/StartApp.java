/*
 * Finds the package's launcher activity through the package manager, builds it through
 * Robolectric's full lifecycle and drains the main looper so that work posted during startup runs.
 * It then chooses what is on top: the latest dialog if it is showing, else the activity's window.
 * It prints that view's visible texts using TestSupport.texts and renders the same view into a
 * white-backed bitmap saved as a PNG file.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would, from the manifest's launcher entry, prints the texts of what it
 * shows and saves a picture of it as target/start.png. Not part of the test suite: run it with
 * mvn test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage returns null when the manifest has no launcher entry, and the
        // next line then throws a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs what startup posted, such as a dialog shown from a posted task, before the screen
        // is read.
        ShadowLooper.idleMainLooper();
        System.out.println("Started " + launcher.getSimpleName());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog sits over the activity, so its decor view is what a user would see.
        View shown = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        for (String text : TestSupport.texts(shown)) {
            System.out.println("  " + text);
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width is fixed to the screen width, and height is capped at the screen height, so the
        // picture is as tall as the content up to one screen.
        shown.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        shown.layout(0, 0, shown.getMeasuredWidth(), shown.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(shown.getMeasuredWidth(), shown.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap is transparent, so views without a background would come out
        // transparent in the PNG without this fill.
        canvas.drawColor(Color.WHITE);
        shown.draw(canvas);
        // The path is relative to the working directory, which under Maven is the project folder;
        // if target does not exist, FileOutputStream throws FileNotFoundException.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getPath());
    }
}
