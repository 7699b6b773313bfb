package com.talrovik.lthydzcsc.mybluetooth;

import android.widget.Button;
import android.widget.TextView;

/**
 * Plain holder of one item's view references, set and read directly.
 */
public class ViewHolder {
    public TextView nameView;
    public TextView remarkView;
    public TextView dateView;
    public TextView weightView;
    public TextView unitView;
    public Button cancelButton;
    public Button confirmButton;
}
