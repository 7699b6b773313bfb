/*
 * One static deadline is shared by all callers, and every reset overwrites it.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.content.Context;
import android.os.SystemClock;

/**
 * Marks user activity: each reset moves the idle deadline to the given seconds from now.
 */
public class IdleTimer {
    private static long deadline;

    public static void reset(Context context, int seconds) {
        // The 1000L keeps the multiply in long, so 30 seconds gives now plus 30000 ms without int
        // overflow.
        deadline = SystemClock.elapsedRealtime() + seconds * 1000L;
    }
}
