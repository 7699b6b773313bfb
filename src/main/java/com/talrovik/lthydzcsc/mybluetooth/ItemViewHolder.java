/*
 * Caches the five views of one weight row, its delete button included; every field stays null
 * until assigned.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.widget.Button;
import android.widget.TextView;

/**
 * The views of one weight record row in list_item.
 */
public class ItemViewHolder {
    public TextView dateView;
    public TextView nameView;
    public TextView hnoView;
    public TextView weightView;
    public Button deleteButton;
}
