/*
 * Shows the activity_yssm layout under a top bar. The same screen kind as SettingsActivity,
 * extending BaseActivity.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.os.Bundle;
import android.view.View;

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.talrovik.lthydzcsc.scalebluetoothES.R;

/**
 * Screen with the fixed title "隐私申明". Clicking the view from topBar.addLeftBackImageButton() finishes it.
 */
public class YSSMActivity extends BaseActivity {

    /**
     * Bound in onCreate. The title is a literal string rather than a string resource, so it is not
     * looked up per locale.
     */
    QMUITopBar topBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yssm);
        topBar = this.findViewById(R.id.topbar);
        topBar.setTitle("隐私申明");
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YSSMActivity.this.finish();
            }
        });
    }
}
