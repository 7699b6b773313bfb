/*
 * Typed accessors over string keys kept through PrefsUtils, where each method reads or writes one
 * key and falls back to a fixed default. The saved device is stored as one JSON object string. The
 * two recent lists are JSON arrays capped at five entries. Several settings are plain integer
 * indexes that SettingsActivity writes from its dialogs and that the boolean helpers compare
 * against 0 or 1.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BluetoothDeviceInfo;

public class AppPrefs {

    /**
     * Returns null when nothing has been saved (the empty-string default) or when the stored text
     * is not valid JSON. A missing field falls back to the optInt or optString default, 0 or the
     * empty string.
     */
    public static BluetoothDeviceInfo getSavedDevice() {
        String json = PrefsUtils.getString("PREF_KEY_SAVED_DEVICE", "");
        if (json.equals("")) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
            deviceInfo.setType(jsonObject.optInt("type"));
            deviceInfo.setName(jsonObject.optString("name"));
            // The address is read from the "mac" key, which is the key saveDevice writes it under.
            deviceInfo.setAddress(jsonObject.optString("mac"));
            return deviceInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Writes type, name and address as one JSON object under the key getSavedDevice reads,
     * replacing any earlier device. If a JSONException is thrown, nothing is stored and only the
     * stack trace is printed.
     */
    public static void saveDevice(BluetoothDeviceInfo device) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", device.getType());
            jsonObject.put("name", device.getName());
            jsonObject.put("mac", device.getAddress());
            PrefsUtils.putString("PREF_KEY_SAVED_DEVICE", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the millisecond value written by the auto-save dialog in SettingsActivity (1000 or
     * 2000), or 1000 if it was never set.
     */
    public static long getAutoSaveDuration() {
        return PrefsUtils.getLong("PREF_KEY_AUTO_SAVE_DURATION", 1000L);
    }

    /**
     * Maps the stored unit index to a label: 0 gives "Kg", 1 gives "Lb" and any other value gives
     * "Error". SettingsActivity writes this same index from its unit dialog.
     */
    public static String getUnitName() {
        int unitIndex = PrefsUtils.getInt("PREF_KEY_SETTING_DANWEI_INDEX", 0);
        if (unitIndex == 0) {
            return "Kg";
        } else if (unitIndex == 1) {
            return "Lb";
        } else {
            return "Error";
        }
    }

    public static String getWifiIp() {
        return PrefsUtils.getString("PREF_KEY_WIFI_IP", "192.168.21.201");
    }

    public static void setWifiIp(String wifiIp) {
        PrefsUtils.putString("PREF_KEY_WIFI_IP", wifiIp);
    }

    public static Integer getWifiPort() {
        return PrefsUtils.getInt("PREF_KEY_WIFI_PORT", 8899);
    }

    public static void setWifiPort(Integer wifiPort) {
        PrefsUtils.putInt("PREF_KEY_WIFI_PORT", wifiPort);
    }

    public static int getConnectionType() {
        return PrefsUtils.getInt("PREF_KEY_LIAN_JIE_TYPE_ITEM_INDEX", 0);
    }

    /**
     * SettingsActivity hides the WiFi rows for connection type 0 and shows them for 1.
     */
    public static boolean isConnectionTypeZero() {
        return getConnectionType() == 0;
    }

    public static boolean isConnectionTypeOne() {
        return getConnectionType() == 1;
    }

    public static int getFengZhiBaoChi() {
        return PrefsUtils.getInt("PREF_KEY_SELECT_FENG_ZHI_BAO_CHI_ITEM_INDEX", 1);
    }

    public static void setFengZhiBaoChi(int range) {
        PrefsUtils.putInt("PREF_KEY_SELECT_FENG_ZHI_BAO_CHI_ITEM_INDEX", range);
    }

    /**
     * The on/off settings store the picked list index, so index 0 counts as on. The default of 1
     * makes this return false until the user changes it.
     */
    public static boolean isFengZhiBaoChiOn() {
        return getFengZhiBaoChi() == 0;
    }

    public static int getAutoConnect() {
        return PrefsUtils.getInt("PREF_KEY_SELECT_AUTO_CONNECT_ITEM_INDEX", 1);
    }

    public static void setAutoConnect(int range) {
        PrefsUtils.putInt("PREF_KEY_SELECT_AUTO_CONNECT_ITEM_INDEX", range);
    }

    public static boolean isAutoConnectOn() {
        return getAutoConnect() == 0;
    }

    /**
     * Parses the stored JSON array into an ArrayList of strings. The "[]" default gives an empty
     * list when nothing has been saved.
     */
    public static List<String> getRecentHnos() {
        String hnoListStringValue = PrefsUtils.getString("PREF_KEY_LASTEST_HNOS", "[]");
        return (List<String>) JsonUtils.fromJsonCollectionString(hnoListStringValue, ArrayList.class, String.class);
    }

    /**
     * Keeps a most-recent-last list of at most five distinct values. Blank input is ignored, an
     * existing copy is removed before the new one is appended, and the oldest entry at index 0 is
     * dropped once the size passes five. Example: [a,b,c,d,e] plus b gives [a,c,d,e,b];
     * [a,b,c,d,e] plus f first becomes six entries, then [b,c,d,e,f].
     */
    public static void addRecentHno(String hno) {
        if(InputValidator.isBlank(hno)) {
            return;
        }
        List<String> hnoList = getRecentHnos();
        hnoList.remove(hno);
        hnoList.add(hno);
        if(hnoList.size() > 5) {
            hnoList.remove(0);
        }
        PrefsUtils.putString("PREF_KEY_LASTEST_HNOS", JsonUtils.toJson(hnoList));
    }

    public static List<String> getRecentHnames() {
        String hnameListStringValue = PrefsUtils.getString("PREF_KEY_LASTEST_HNAMES", "[]");
        return (List<String>) JsonUtils.fromJsonCollectionString(hnameListStringValue, ArrayList.class, String.class);
    }

    /**
     * Applies the same five-entry, most-recent-last rule as addRecentHno to its own key.
     */
    public static void addRecentHname(String hname) {
        if(InputValidator.isBlank(hname)) {
            return;
        }
        List<String> hnameList = getRecentHnames();
        hnameList.remove(hname);
        hnameList.add(hname);
        if(hnameList.size() > 5) {
            hnameList.remove(0);
        }
        PrefsUtils.putString("PREF_KEY_LASTEST_HNAMES", JsonUtils.toJson(hnameList));
    }

}
