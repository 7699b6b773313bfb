/*
 * Wraps the app's default SharedPreferences in static get and put helpers. init must run before
 * any other call, since every method uses the static prefs it sets, and only the first init's
 * context counts. Each put commits immediately, writing on the calling thread.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsUtils {
	private static SharedPreferences prefs = null;

	private static SharedPreferences.Editor editor = null;

	public static void init(Context context) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	public static void putString(String key, String value) {
		editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public static void putInt(String key, int value) {
		editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}
	
	public static void putLong(String key, long value) {
		editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}
	
}
