/*
 * Launch screen that lets the user into MainActivity only after a stored privacy agreement, or,
 * when started with extra "key" equal to "1", only shows the bundled privacy page. The agreement
 * flag is kept through SpUtils under privacyAgreedKey; until it is true, PrivacyDialog is shown
 * and its choice callback opens the page in the WebView panel, stores the agreement and moves on,
 * or closes the activity. The exit button finishes in viewer mode; otherwise it hides the panel
 * and shows the dialog again. Every key press is consumed.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talrovik.lthydzcsc.scalebluetoothES.R;

import unnamed.SpUtils;

/**
 * 启动页面
 * 增加用户隐私协议提醒
 */
public class MyLaunchActivity extends Activity {

    private static String privacyAgreedKey = "AGREE_HQ_SERVICE";
    private PrivacyDialog privacyDialog = null;
    private FrameLayout launchContent = null;
    private TextView titleView = null;
    private WebView webView = null;
    private Button exitButton = null;

    /**
     * True in viewer mode; the exit button then finishes instead of going back to the dialog.
     */
    boolean showPrivacy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_launch);
        Intent intent = getIntent();
        String key = intent.getStringExtra("key");
        initViews();
        // The constant is on the left, so a missing extra gives false instead of an exception.
        if ("1".equals(key)) {
            showPrivacy = true;
            showPrivacyPage("file:///android_asset/privacy.html", getResources().getString(R.string.user_private));
        } else {
            showPrivacy = false;
            checkPrivacyAgreement();
        }
    }

    private void initViews() {
        launchContent = this.findViewById(R.id.launch_con_node);
        titleView = this.findViewById(R.id.launch_title);
        exitButton = this.findViewById(R.id.launch_exitBtn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showPrivacy == true) {
                    finish();
                } else {
                    if (privacyDialog != null) {
                        privacyDialog.show();
                    }
                    launchContent.setVisibility(View.GONE);
                }
            }
        });
        webView = this.findViewById(R.id.launch_WebView);
        WebSettings webSettings = webView.getSettings();
        // 启用JavaScript支持
        webSettings.setJavaScriptEnabled(true);
        // 设置默认文本编码为UTF-8
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // The panel starts hidden; showPrivacyPage makes it visible.
        launchContent.setVisibility(View.GONE);
    }

    private void checkPrivacyAgreement() {
        // Defaults to false when no value has been stored yet.
        Boolean privacyAgreed = (Boolean) SpUtils.get(getApplication(), privacyAgreedKey, false);
        if (!privacyAgreed) {
            privacyDialog = new PrivacyDialog(MyLaunchActivity.this);
            privacyDialog.show();
            privacyDialog.setListener(new PrivacyDialog.OnPrivacyChoiceListener() {
                @Override
                public void onChoice(int type) {
                    switch (type) {
                        case 2:
                            // hide rather than dismiss keeps the dialog, so the exit button can
                            // show it again over the closed panel.
                            privacyDialog.hide();
                            showPrivacyPage("file:///android_asset/privacy.html", getResources().getString(R.string.user_private));
                            break;
                        case 3:
                            privacyDialog.dismiss();
                            // Stored before opening MainActivity so later launches skip the
                            // dialog.
                            SpUtils.put(getApplication(), privacyAgreedKey, true);
                            openMainActivity();
                            break;
                        case 4:
                            privacyDialog.dismiss();
                            finish();
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            openMainActivity();
        }
    }

    private void showPrivacyPage(String url, String title) {
        launchContent.setVisibility(View.VISIBLE);
        titleView.setText(title);
        webView.loadUrl(url);
    }

    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing here means back from MainActivity does not return to this screen.
        this.finish();
    }

    /**
     * Returns true for every key, so back never leaves this screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 消费所有按键事件，屏蔽返回键
        return true;
    }
}
