/*
 * Public references to one row's views: start and end times, file name, name, number, and delete
 * and share buttons.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.widget.Button;
import android.widget.TextView;

public class ViewHolder {
    public TextView startTimeView;
    public TextView fileNameView;
    public TextView endTimeView;
    public TextView nameView;
    public TextView hnoView;
    public Button deleteButton;
    public Button shareButton;
}
