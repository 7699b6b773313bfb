// Stand-in for the QMUI top bar: a row holding a title and, once asked for, a back button.
package com.qmuiteam.qmui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QMUITopBar extends LinearLayout {

    private final TextView title;

    public QMUITopBar(Context context) {
        this(context, null);
    }

    public QMUITopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        title = new TextView(context);
        addView(title);
    }

    public TextView setTitle(int resId) {
        return setTitle(getContext().getString(resId));
    }

    public TextView setTitle(String text) {
        title.setText(text);
        return title;
    }

    /**
     * Gives a text Button placed first in the row; QMUI's returns an image button with a back
     * arrow.
     */
    public Button addLeftBackImageButton() {
        Button back = new Button(getContext());
        back.setText("Back");
        addView(back, 0);
        return back;
    }
}
