// Stand-in for the QMUI tip dialog: a Dialog showing its words, with a spinner for icon type 1 (loading).
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class d extends Dialog {

    public d(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private int iconType;
        private CharSequence words;

        public a(Context context) {
            this.context = context;
        }

        public a a(int iconType) {
            this.iconType = iconType;
            return this;
        }

        public a a(CharSequence words) {
            this.words = words;
            return this;
        }

        public d a() {
            d dialog = new d(context);
            LinearLayout root = new LinearLayout(context);
            root.setPadding(24, 24, 24, 24);
            if (iconType == 1) {
                root.addView(new ProgressBar(context));
            }
            TextView text = new TextView(context);
            text.setText(words);
            root.addView(text);
            dialog.setContentView(root);
            return dialog;
        }
    }
}
