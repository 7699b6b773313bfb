/*
 * Blocks double taps on any view it is attached to: onClick disables the view at once and posts a
 * runnable that enables it again 500 ms later through the view's own queue.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.view.View;

/**
 * Subclasses call super.onClick first. It disables the view for a short while, so a quick second
 * tap does not act twice.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private static final long DELAY_MILLIS = 500;

    @Override
    public void onClick(final View v) {
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, DELAY_MILLIS);
    }
}
