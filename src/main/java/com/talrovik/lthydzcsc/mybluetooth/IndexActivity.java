/*
 * Inflates activity_index and keeps a reference to its tvWeight view; this class sets no text or
 * listeners on it.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

public class IndexActivity extends AppCompatActivity {
    private TextView weightView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);


        weightView=findViewById(R.id.tvWeight);

    }
}
