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

public class QMUIDialog extends Dialog {

    public QMUIDialog(Context context) {
        super(context);
    }

    /** Shared builder: the title and the actions; each kind adds its content. */
    public abstract static class Builder<T extends Builder<T>> {
        protected final Context context;
        private CharSequence title;
        private final List<CharSequence> actionTexts = new ArrayList<CharSequence>();
        private final List<QMUIDialogAction.ActionListener> actionListeners =
                new ArrayList<QMUIDialogAction.ActionListener>();

        protected Builder(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T setTitle(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public T setTitle(String title) {
            this.title = title;
            return self();
        }

        public T addAction(int textRes, QMUIDialogAction.ActionListener listener) {
            return addAction(0, textRes, 0, listener);
        }

        public T addAction(CharSequence text, QMUIDialogAction.ActionListener listener) {
            return addAction(0, text, 0, listener);
        }

        public T addAction(int icon, int textRes, int prop, QMUIDialogAction.ActionListener listener) {
            return addAction(icon, context.getString(textRes), prop, listener);
        }

        /**
         * The icon and prop are dropped, so every action is a plain button; QMUI shows the icon
         * and styles the button by prop, such as red for a negative action.
         */
        public T addAction(int icon, CharSequence text, int prop, QMUIDialogAction.ActionListener listener) {
            actionTexts.add(text);
            actionListeners.add(listener);
            return self();
        }

        /** The view between the title and the buttons. */
        protected abstract View content(QMUIDialog dialog);

        public QMUIDialog show() {
            final QMUIDialog dialog = new QMUIDialog(context);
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
                final QMUIDialogAction.ActionListener listener = actionListeners.get(i);
                Button button = new Button(context);
                button.setText(actionTexts.get(i));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(dialog, index);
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
    public static class MessageDialogBuilder extends Builder<MessageDialogBuilder> {
        private CharSequence message;

        public MessageDialogBuilder(Context context) {
            super(context);
        }

        public MessageDialogBuilder setMessage(int messageRes) {
            return setMessage(context.getText(messageRes));
        }

        public MessageDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        @Override
        protected View content(QMUIDialog dialog) {
            TextView view = new TextView(context);
            view.setText(message);
            return view;
        }
    }

    /** Single-choice list: a click on a row passes its index to the listener. */
    public static class CheckableDialogBuilder extends Builder<CheckableDialogBuilder> {
        private int checkedIndex = -1;
        private CharSequence[] items = new CharSequence[0];
        private DialogInterface.OnClickListener listener;

        public CheckableDialogBuilder(Context context) {
            super(context);
        }

        public CheckableDialogBuilder setCheckedIndex(int checkedIndex) {
            this.checkedIndex = checkedIndex;
            return this;
        }

        public CheckableDialogBuilder addItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.listener = listener;
            return this;
        }

        @Override
        protected View content(final QMUIDialog dialog) {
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
    public static class EditTextDialogBuilder extends Builder<EditTextDialogBuilder> {
        private final EditText editText;

        public EditTextDialogBuilder(Context context) {
            super(context);
            editText = new EditText(context);
        }

        public EditTextDialogBuilder setDefaultText(CharSequence text) {
            editText.setText(text);
            return this;
        }

        public EditTextDialogBuilder setInputType(int inputType) {
            editText.setInputType(inputType);
            return this;
        }

        public EditText getEditText() {
            return editText;
        }

        @Override
        protected View content(QMUIDialog dialog) {
            return editText;
        }
    }
}
