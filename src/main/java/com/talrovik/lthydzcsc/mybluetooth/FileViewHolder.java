/*
 * Holds the single TextView of one file row; the field is null until something assigns it.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.widget.TextView;

/**
 * The view of one row in list_file_item.
 */
public class FileViewHolder {
    public TextView fileNameView;
}
