// Stand-in for the QMUI tip dialog: a Dialog showing its words, with a spinner for icon type 1 (loading).
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class QMUITipDialog extends Dialog {

    public QMUITipDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private int iconType;
        private CharSequence words;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIconType(int iconType) {
            this.iconType = iconType;
            return this;
        }

        public Builder setTipWord(CharSequence words) {
            this.words = words;
            return this;
        }

        public QMUITipDialog create() {
            QMUITipDialog dialog = new QMUITipDialog(context);
            LinearLayout root = new LinearLayout(context);
            root.setPadding(24, 24, 24, 24);
            // Only type 1 gets an icon; QMUI also draws success, failure and info icons for types
            // 2, 3 and 4, and none for 0.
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
