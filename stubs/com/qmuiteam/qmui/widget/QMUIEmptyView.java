// Stand-in for the QMUI empty view: a text shown while a list is empty.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class QMUIEmptyView extends TextView {

    public QMUIEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide() {
        // Only hides the view; QMUI's hide also clears its loading indicator, texts and button.
        setVisibility(GONE);
    }
}
