// Stand-in for a date and time picker: a Dialog with a DatePicker, a 24-hour TimePicker, cancel and confirm.
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final Builder builder;
    private Calendar date;

    private TimePickerView(Builder builder) {
        this.builder = builder;
        this.date = builder.date != null ? builder.date : Calendar.getInstance();
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public void show() {
        Context context = builder.context;
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(builder.title);
        final DatePicker datePicker = new DatePicker(context);
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setHour(date.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(date.get(Calendar.MINUTE));
        Button cancel = new Button(context);
        cancel.setText(builder.cancelText);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button confirm = new Button(context);
        confirm.setText(builder.confirmText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                picked.clear();
                // Seconds are always 0, and date and time are both always shown whatever setType
                // asked; the library's picker shows only the chosen fields and can return seconds.
                picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getHour(), timePicker.getMinute(), 0);
                builder.listener.onTimeSelect(picked.getTime(), v);
                dialog.dismiss();
            }
        });
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancel);
        buttons.addView(confirm);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(datePicker);
        root.addView(timePicker);
        root.addView(buttons);
        dialog.setContentView(root);
        dialog.show();
    }

    /** The shown fields, sizes, labels and flags are accepted and ignored. */
    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private String cancelText;
        private String confirmText;
        private String title;
        private Calendar date;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setType(boolean[] shownFields) {
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setSubmitText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public Builder setTitleText(String title) {
            this.title = title;
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setLabel(String year, String month, String day, String hour, String minute, String second) {
            return this;
        }

        public Builder setTitleSize(int value) {
            return this;
        }

        public Builder setContentSize(int value) {
            return this;
        }

        public Builder isDialog(boolean value) {
            return this;
        }

        public Builder isCyclic(boolean value) {
            return this;
        }

        public Builder setOutSideCancelable(boolean value) {
            return this;
        }

        public Builder isCenterLabel(boolean value) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
