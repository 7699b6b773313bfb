/*
 * Applies the saved interface language on every create and wraps runtime permission requests with
 * overridable granted and denied hooks. onCreate initializes PrefsUtils before anything reads it,
 * because setLanguage both reads and writes the language key there. requestPermissionsIfNeeded
 * stores the request code in a field, then either calls onPermissionsGranted at once or asks the
 * system. onRequestPermissionsResult matches the returned code against that field and routes to
 * one of the two hooks, which do nothing unless a subclass overrides them.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    /**
     * Code of the latest permission request, 1 until requestPermissionsIfNeeded runs; results with
     * any other code are ignored.
     */
    int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsUtils.init(this);
        setLanguage(PrefsUtils.getString("PREF_KEY_SETTING_LANGUAGE", "zh"));
    }
    protected void setLanguage(String language){
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Only the exact string "en" picks English; any other value, including the default "zh",
        // selects Simplified Chinese.
        if(language.equals("en")) {
            configuration.locale = Locale.ENGLISH;
        }else{
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
        }
        // Resources looked up after this call resolve in the chosen locale.
        resources.updateConfiguration(configuration,dm);

        // Saving the choice lets the next onCreate restore it.
        PrefsUtils.putString("PREF_KEY_SETTING_LANGUAGE", language);

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the launcher activity forward and
     * finishes the activities above it in the task.
     */
    protected void restartApp(){
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected  boolean hasPermissions(String[] permissions){
        // Below API 23 permissions are granted at install time, so nothing is checked.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        for(String p : permissions) {
            int result = PermissionChecker.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private List<String> getPermissionsToRequest(String[] permissions) {
        List<String> result = new ArrayList<String>();
        for(String p : permissions) {
            // A permission is added if it is not granted, or if the system reports that a
            // rationale should be shown for it.
            if(PermissionChecker.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED ){
                result.add(p);
            }else if(ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                result.add(p);
            }
        }
        return result;
    }

    public void requestPermissionsIfNeeded(String[] permissions, int reqCode) {
        this.requestCode = reqCode;
        if(hasPermissions(permissions)){
            // When everything is already granted, the hook runs synchronously and no system dialog
            // appears.
            onPermissionsGranted(requestCode);
        }else {
            List<String> requestPermissons = getPermissionsToRequest(permissions);
            ActivityCompat.requestPermissions(this, requestPermissons.toArray(new String[requestPermissons.size()]), requestCode);
        }
    }

    private boolean allGranted(int[] grantResults) {
        // An empty array counts as all granted.
        for(int r : grantResults) {
            if(r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.requestCode) {
            if(allGranted(grantResults)){
                onPermissionsGranted(this.requestCode);
            }else {
                onPermissionsDenied(this.requestCode);
            }
        }
    }

    protected void onPermissionsGranted(int rc) {
        return;
    }

    protected void onPermissionsDenied(int rc) {
        return;
    }

}
