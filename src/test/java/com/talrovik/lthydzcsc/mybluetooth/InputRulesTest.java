/*
 * Plain unit checks with no activity: validator edge cases, the recent-name lists AppPrefs keeps,
 * and a JsonUtils round trip.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that settings and saving rest on: InputValidator, AppPrefs' recent names and JsonUtils. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

    @Test
    public void validatorRules() {
        assertTrue(InputValidator.isBlank(null) && InputValidator.isBlank(" \t"));
        assertFalse(InputValidator.isBlank(" a "));
        assertTrue(InputValidator.isValidIp("0.0.0.0") && InputValidator.isValidIp("255.255.255.255"));
        // Covers three parts, a part over 255, four digits, letters and a leading space.
        for (String ip : new String[]{null, "1.2.3", "1.2.3.256", "1234.1.1.1", "a.b.c.d", " 1.2.3.4"}) {
            assertFalse(ip, InputValidator.isValidIp(ip));
        }
        assertTrue(InputValidator.isValidPort("1") && InputValidator.isValidPort("65535"));
        // Zero and 65536 fail the range, six digits the length, and a sign or letter the pattern.
        for (String port : new String[]{null, "0", "65536", "123456", "-1", "80a"}) {
            assertFalse(port, InputValidator.isValidPort(port));
        }
    }

    @Test
    public void recentNamesKeepFiveNewestLastAndMoveRepeats() throws Exception {
        // Prefs are cleared and PrefsUtils set up before the lists are read.
        TestSupport.resetPrefs();
        PrefsUtils.init(RuntimeEnvironment.getApplication());
        for (String n : new String[]{"a", "b", "c", "d", "e", "b", " ", null}) {
            AppPrefs.addRecentHno(n);
        }
        // Trace: b came back after e so it moved to the end, and the blank and null entries added
        // nothing, leaving a, c, d, e, b.
        assertEquals(Arrays.asList("a", "c", "d", "e", "b"), AppPrefs.getRecentHnos());
        AppPrefs.addRecentHno("f");
        // A sixth name drops the oldest, a, keeping five.
        assertEquals(Arrays.asList("c", "d", "e", "b", "f"), AppPrefs.getRecentHnos());
        assertTrue(AppPrefs.getRecentHnames().isEmpty());
        for (String n : new String[]{"x", "y", "x", ""}) {
            AppPrefs.addRecentHname(n);
        }
        // The hname list is separate: x repeated moves behind y and the empty string is skipped.
        assertEquals(Arrays.asList("y", "x"), AppPrefs.getRecentHnames());
        assertEquals(5, AppPrefs.getRecentHnos().size());
    }

    /**
     * Static, so it can be created without an enclosing test instance.
     */
    public static class Holder {
        public List<String> names;
        public int[] counts;
    }

    @Test
    public void jsonRoundTripFillsListAndPrimitiveArrayFields() throws Exception {
        Holder h = new Holder();
        h.names = Arrays.asList("a", "b");
        h.counts = new int[]{3, 4};
        Holder back = JsonUtils.fromJson(new JSONObject(JsonUtils.toJson(h)), Holder.class);
        assertEquals(h.names, back.names);
        assertTrue(Arrays.equals(h.counts, back.counts));
    }
}
