// Stand-in for the QMUI dialog: a plain Dialog whose builders lay out a title, content and action buttons in code.
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class a extends Dialog {

    public a(Context context) {
        super(context);
    }

    /** Shared builder: the title and the actions; each kind adds its content. */
    public abstract static class Builder<T extends Builder<T>> {
        protected final Context context;
        private CharSequence title;
        private final List<CharSequence> actionTexts = new ArrayList<CharSequence>();
        private final List<com.qmuiteam.qmui.widget.dialog.b.a> actionListeners =
                new ArrayList<com.qmuiteam.qmui.widget.dialog.b.a>();

        protected Builder(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T c(int titleRes) {
            return a(context.getString(titleRes));
        }

        public T a(String title) {
            this.title = title;
            return self();
        }

        public T a(int textRes, com.qmuiteam.qmui.widget.dialog.b.a listener) {
            return a(0, textRes, 0, listener);
        }

        public T a(CharSequence text, com.qmuiteam.qmui.widget.dialog.b.a listener) {
            return a(0, text, 0, listener);
        }

        public T a(int icon, int textRes, int prop, com.qmuiteam.qmui.widget.dialog.b.a listener) {
            return a(icon, context.getString(textRes), prop, listener);
        }

        public T a(int icon, CharSequence text, int prop, com.qmuiteam.qmui.widget.dialog.b.a listener) {
            actionTexts.add(text);
            actionListeners.add(listener);
            return self();
        }

        /** The view between the title and the buttons. */
        protected abstract View content(a dialog);

        public a g() {
            final a dialog = new a(context);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(24, 24, 24, 24);
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                root.addView(titleView);
            }
            root.addView(content(dialog));
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            for (int i = 0; i < actionTexts.size(); i++) {
                final int index = i;
                final com.qmuiteam.qmui.widget.dialog.b.a listener = actionListeners.get(i);
                Button button = new Button(context);
                button.setText(actionTexts.get(i));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.a(dialog, index);
                    }
                });
                buttons.addView(button);
            }
            root.addView(buttons);
            dialog.setContentView(root);
            dialog.show();
            return dialog;
        }
    }

    /** Message dialog. */
    public static class d extends Builder<d> {
        private CharSequence message;

        public d(Context context) {
            super(context);
        }

        public d a(int messageRes) {
            return a(context.getText(messageRes));
        }

        public d a(CharSequence message) {
            this.message = message;
            return this;
        }

        @Override
        protected View content(a dialog) {
            TextView view = new TextView(context);
            view.setText(message);
            return view;
        }
    }

    /** Single-choice list: a click on a row passes its index to the listener. */
    public static class a_2 extends Builder<a_2> {
        private int checkedIndex = -1;
        private CharSequence[] items = new CharSequence[0];
        private DialogInterface.OnClickListener listener;

        public a_2(Context context) {
            super(context);
        }

        public a_2 a(int checkedIndex) {
            this.checkedIndex = checkedIndex;
            return this;
        }

        public a_2 a(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.listener = listener;
            return this;
        }

        @Override
        protected View content(final a dialog) {
            RadioGroup group = new RadioGroup(context);
            for (int i = 0; i < items.length; i++) {
                final int which = i;
                RadioButton row = new RadioButton(context);
                row.setId(View.generateViewId());
                row.setText(items[i]);
                row.setChecked(i == checkedIndex);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(dialog, which);
                    }
                });
                group.addView(row);
            }
            return group;
        }
    }

    /** Text input dialog. */
    public static class b extends Builder<b> {
        private final EditText editText;

        public b(Context context) {
            super(context);
            editText = new EditText(context);
        }

        public b a(CharSequence text) {
            editText.setText(text);
            return this;
        }

        public b a(int inputType) {
            editText.setInputType(inputType);
            return this;
        }

        public EditText c() {
            return editText;
        }

        @Override
        protected View content(a dialog) {
            return editText;
        }
    }
}
