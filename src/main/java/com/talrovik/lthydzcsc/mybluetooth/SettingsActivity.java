/*
 * Settings screen that shows each stored preference in a row and changes it through a dialog.
 * onCreate binds the rows, wires each click to a show...Dialog method, and then runs every
 * update...Text method so each label matches its stored value. Each dialog pre-checks the current
 * index read from PrefsUtils or AppPrefs, writes the new choice back, refreshes its label and
 * dismisses. Changing connection type, protocol or unit also posts a "DISCONNECT" event on the
 * default EventBus, and a unit change is confirmed first and deletes every stored weight.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.talrovik.lthydzcsc.scalebluetoothES.R;

import org.greenrobot.eventbus.EventBus;

import unnamed.ToastUtil;

public class SettingsActivity extends BaseActivity {
    /**
     * The TextView and layout fields below are assigned in onCreate and read only by the
     * update...Text methods, so those methods must not run before onCreate has bound them.
     */
    QMUITopBar topBar;
   //设置选择的语言
    TextView languageText;
    //设置选择的协议
    TextView protocolText;
    //设置选择的单位
    TextView unitText;
    //设置自动保存的时间
    TextView autoSaveDurationText;
    // WiFi 设置
    LinearLayout wifiSettingLayout;
    //设置连接类型
    TextView connectionTypeText;
    //设置 wifi ip
    TextView wifiIpText;
    //设置 wifi port
    TextView wifiPortText;
    //设置 峰值保持
    TextView fengZhiBaoChiText;
    // 自动连接
    TextView autoConnectText;
    /**
     * Holds this activity. The dialog and toast callbacks use it because inside an anonymous
     * listener, this refers to the listener.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        this.context = SettingsActivity.this;
        topBar = this.findViewById(R.id.topbar);
        topBar.setTitle(R.string.title_she_zhe);
        // Clicking the back button from topBar.addLeftBackImageButton() finishes this screen.
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.finish();
            }
        });
        /* 备案链接点击 */
        final TextView icpBeiAnText = this.findViewById(R.id.tv_icp_bei_an);
        // LinkMovementMethod makes the links inside this text respond to taps.
        icpBeiAnText.setMovementMethod(LinkMovementMethod.getInstance());
        //选择语言
        RelativeLayout rlLan = this.findViewById(R.id.rlLan);
        //选择单位
        RelativeLayout rlDw = this.findViewById(R.id.rlDw);
        //选择协议
        RelativeLayout rlProtol = this.findViewById(R.id.rlProtol);
        //设置自动保存时间
        RelativeLayout rlZiDongSaveDuration = this.findViewById(R.id.rlZiDongSaveDuration);
        //设置连接类型
        RelativeLayout rlLianJieType = this.findViewById(R.id.rlLianJieType);
        RelativeLayout rlWiFiIp = this.findViewById(R.id.rlWiFiIp);
        RelativeLayout rlWiFiPort = this.findViewById(R.id.rlWiFiPort);
        RelativeLayout rlFengZhiBaoChi = this.findViewById(R.id.rlFengZhiBaoChi);
        RelativeLayout rlAutoConnect = this.findViewById(R.id.rlAutoConnect);
        // 隐私申明
        RelativeLayout rlYssm = this.findViewById(R.id.rlYssm);
        unitText = this.findViewById(R.id.tvDw);
        languageText = this.findViewById(R.id.tvLan);
        protocolText = this.findViewById(R.id.tvProtol);
        autoSaveDurationText = this.findViewById(R.id.tvZiDongSaveDuration);
        wifiSettingLayout = this.findViewById(R.id.llWiFiSetting);
        wifiIpText = this.findViewById(R.id.tvWiFiIp);
        wifiPortText = this.findViewById(R.id.tvWiFiPort);
        connectionTypeText = this.findViewById(R.id.tvLianJieType);
        fengZhiBaoChiText = this.findViewById(R.id.tvFengZhiBaoChi);
        autoConnectText = this.findViewById(R.id.tvAutoConnect);
        rlYssm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this.context, MyLaunchActivity.class);
                // The launched activity receives the extra "key" with the value "1".
                intent.putExtra("key", "1");
                SettingsActivity.this.startActivity(intent);
            }
        });
        rlLan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog();
            }
        });
        rlDw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnitDialog();
            }
        });

        rlProtol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProtocolDialog();
            }
        });
        rlZiDongSaveDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAutoSaveDurationDialog();
            }
        });
        rlLianJieType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectionTypeDialog();
            }
        });
        rlWiFiIp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiIpDialog();
            }
        });
        rlWiFiPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiPortDialog();
            }
        });
        rlFengZhiBaoChi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFengZhiBaoChiDialog();
            }
        });
        rlAutoConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAutoConnectDialog();
            }
        });
        // These run only after every view above is bound. Each one reads its stored index or value
        // and sets its label, and updateConnectionTypeText also sets whether the WiFi section is
        // visible.
        updateLanguageText();
        updateUnitText();
        updateProtocolText();
        updateAutoSaveDurationText();
        updateConnectionTypeText();
        updateWifiIpText();
        updateWifiPortText();
        updateFengZhiBaoChiText();
        updateAutoConnectText();
    }

    /**
     * The stored language index pre-checks the list, and the default 0 checks the first item.
     * Picking item 0 applies "zh" and any other item applies "en" through the inherited
     * setLanguage. The index is then saved, the label refreshed and the app restarted through the
     * inherited restartApp.
     */
    public void showLanguageDialog() {
        String[] items = this.getResources().getStringArray(R.array.lanItems);
        int selectItemIndex = PrefsUtils.getInt("PREF_KEY_SELECT_LAN_ITEM_INDEX", 0);
        new QMUIDialog.CheckableDialogBuilder(this)
                .setTitle(R.string.title_xuan_ze)
                .setCheckedIndex(selectItemIndex)
                .addItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                SettingsActivity.this.setLanguage("zh");
                                break;
                            default:
                                SettingsActivity.this.setLanguage("en");
                                break;
                        }
                        // The index is stored before updateLanguageText and restartApp
                        // run, so both see the new value.
                        PrefsUtils.putInt("PREF_KEY_SELECT_LAN_ITEM_INDEX", which);
                        SettingsActivity.this.updateLanguageText();
                        SettingsActivity.this.restartApp();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Saves the picked index under the key AppPrefs.getConnectionType reads, then refreshes the
     * label and the visibility of the WiFi section. It also posts a disconnect event so the
     * current link is dropped after a type change.
     */
    public void showConnectionTypeDialog() {
        String[] items = this.getResources().getStringArray(R.array.lianJieTypeItems);
        int selectItemIndex = PrefsUtils.getInt("PREF_KEY_LIAN_JIE_TYPE_ITEM_INDEX", 0);
        new QMUIDialog.CheckableDialogBuilder(this)
                .setTitle(R.string.title_xuan_ze)
                .setCheckedIndex(selectItemIndex)
                .addItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefsUtils.putInt("PREF_KEY_LIAN_JIE_TYPE_ITEM_INDEX", which);
                        SettingsActivity.this.updateConnectionTypeText();
                        notifyDisconnect();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Edits the stored WiFi IP in a text dialog prefilled with the current value. Cancel only
     * closes the dialog.
     */
    public void showWifiIpDialog() {
        final String wifiIpText = AppPrefs.getWifiIp();
        final QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(this);
        builder.setTitle(R.string.title_xuan_ze);
        builder.setDefaultText(wifiIpText);
        builder.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.addAction("取消",
                new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                });
        builder.addAction("确定", new QMUIDialogAction.ActionListener() {
            @Override
            public void onClick(QMUIDialog dialog, int index) {
                CharSequence text = builder.getEditText().getText();
                // The null and length checks run before InputValidator.isValidIp, so an empty
                // field goes straight to the toast. dismiss is called only on success, so a
                // rejected entry keeps the dialog open for another try.
                if (text != null && text.length() > 0 && InputValidator.isValidIp(text.toString())) {
                    AppPrefs.setWifiIp(text.toString());
                    SettingsActivity.this.updateWifiIpText();
                    dialog.dismiss();
                } else {
                    ToastUtil.makeText(SettingsActivity.this.context, "输入正确格式", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
        builder.show();
    }

    /**
     * Works like showWifiIpDialog, but for the port: the boxed port is shown as text and the same
     * confirm and cancel flow applies.
     */
    public void showWifiPortDialog() {
        final String wifiPortText = "" + AppPrefs.getWifiPort();
        final QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(SettingsActivity.this);
        builder.setTitle(R.string.title_xuan_ze);
        builder.setDefaultText(wifiPortText);
        builder.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.addAction("取消",
                new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                });
        builder.addAction("确定", new QMUIDialogAction.ActionListener() {
            @Override
            public void onClick(QMUIDialog dialog, int index) {
                CharSequence text = builder.getEditText().getText();
                if (text != null && text.length() > 0 && InputValidator.isValidPort(text.toString())) {
                    // The text is turned into a number only after InputValidator.isValidPort has
                    // accepted it.
                    AppPrefs.setWifiPort(Integer.valueOf(text.toString()));
                    SettingsActivity.this.updateWifiPortText();
                    dialog.dismiss();
                } else {
                    ToastUtil.makeText(SettingsActivity.this.context, "输入正确格式", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
        builder.show();
    }

    /**
     * Stores the picked on/off index as it is. Under AppPrefs.isFengZhiBaoChiOn, item 0 means on
     * and item 1 means off, and the default pre-checked item is 1.
     */
    public void showFengZhiBaoChiDialog() {
        String[] items = this.getResources().getStringArray(R.array.settingOnOffItems);
        int selectItemIndex = AppPrefs.getFengZhiBaoChi();
        new QMUIDialog.CheckableDialogBuilder(this)
                .setTitle(R.string.title_xuan_ze)
                .setCheckedIndex(selectItemIndex)
                .addItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.setFengZhiBaoChi(which);
                        SettingsActivity.this.updateFengZhiBaoChiText();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Works like showFengZhiBaoChiDialog, but writes the auto-connect index that
     * AppPrefs.isAutoConnectOn compares with 0.
     */
    public void showAutoConnectDialog() {
        String[] items = this.getResources().getStringArray(R.array.settingOnOffItems);
        int selectItemIndex = AppPrefs.getAutoConnect();
        new QMUIDialog.CheckableDialogBuilder(this)
                .setTitle(R.string.title_xuan_ze)
                .setCheckedIndex(selectItemIndex)
                .addItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.setAutoConnect(which);
                        SettingsActivity.this.updateAutoConnectText();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Each update...Text method uses its stored index directly as a position in its string array,
     * so that index must stay below the array's length.
     */
    private void updateLanguageText() {
        String[] items = this.getResources().getStringArray(R.array.lanItems);
        int selectItemIndex = PrefsUtils.getInt("PREF_KEY_SELECT_LAN_ITEM_INDEX", 0);
        languageText.setText(items[selectItemIndex]);
    }

    private void updateProtocolText() {
        String[] items = this.getResources().getStringArray(R.array.xieYiItems);
        int index = PrefsUtils.getInt("PREF_KEY_SETTING_XIE_YI_INDEX", 0);
        protocolText.setText(items[index]);
    }

    private void updateAutoSaveDurationText() {
        String[] items = this.getResources().getStringArray(R.array.durationItems);
        int selectItemIndex = PrefsUtils.getInt("PREF_KEY_SETTING_DURATION_INDEX", 0);
        autoSaveDurationText.setText(items[selectItemIndex]);
    }

    private void updateUnitText() {
        String[] items = this.getResources().getStringArray(R.array.dwItems);
        int index = PrefsUtils.getInt("PREF_KEY_SETTING_DANWEI_INDEX", 0);
        unitText.setText(items[index]);
    }

    /**
     * Index 0 hides the WiFi rows and index 1 shows them. Any other index leaves their visibility
     * as it was.
     */
    private void updateConnectionTypeText() {
        String[] items = this.getResources().getStringArray(R.array.lianJieTypeItems);
        int connectionType = PrefsUtils.getInt("PREF_KEY_LIAN_JIE_TYPE_ITEM_INDEX", 0);

        connectionTypeText.setText(items[connectionType]);

        if (connectionType == 0) {
            wifiSettingLayout.setVisibility(View.GONE);
        } else if (connectionType == 1) {
            wifiSettingLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateWifiIpText() {
        wifiIpText.setText(AppPrefs.getWifiIp());
    }

    private void updateWifiPortText() {
        // Concatenating with the empty string turns the boxed port into text for the label.
        wifiPortText.setText("" + AppPrefs.getWifiPort());
    }

    private void updateFengZhiBaoChiText() {
        String[] items = this.getResources().getStringArray(R.array.settingOnOffItems);
        int index = AppPrefs.getFengZhiBaoChi();
        fengZhiBaoChiText.setText(items[index]);
    }

    private void updateAutoConnectText() {
        String[] items = this.getResources().getStringArray(R.array.settingOnOffItems);
        int index = AppPrefs.getAutoConnect();
        autoConnectText.setText(items[index]);
    }

    /**
     * Picking the unit already stored only closes the list. Picking a different unit opens a
     * confirmation dialog, and only its confirm action deletes all weights through
     * DbUtils.deleteAllWeights, stores the new index, refreshes the label and posts a disconnect.
     * Cancel leaves the stored unit and the weights unchanged.
     */
    public void showUnitDialog() {
        String[] items = this.getResources().getStringArray(R.array.dwItems);
        int selectItemIndex = PrefsUtils.getInt("PREF_KEY_SETTING_DANWEI_INDEX", 0);
        new QMUIDialog.CheckableDialogBuilder(this)
                .setTitle(R.string.title_xuan_ze)
                .setCheckedIndex(selectItemIndex)
                .addItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        // Reads the stored index again at click time and compares it with the
                        // clicked position to decide whether a change is being made.
                        final int selectInd = PrefsUtils.getInt("PREF_KEY_SETTING_DANWEI_INDEX", 0);
                        if (selectInd != which) {
                            new QMUIDialog.MessageDialogBuilder(context)
                                    .setTitle(R.string.msg_title)
                                    .setMessage(R.string.xiu_gai_dan_wei_warn)
                                    .addAction(R.string.cancel, new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .addAction(0, R.string.confirm, 2, new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            DbUtils.deleteAllWeights(context);
                                            // The old weights are deleted first, so records saved
                                            // under the previous unit do not remain once the new
                                            // index is stored.
                                            PrefsUtils.putInt("PREF_KEY_SETTING_DANWEI_INDEX", which);
                                            SettingsActivity.this.updateUnitText();
                                            notifyDisconnect();
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                        // The list closes right away in both cases. The confirmation dialog is
                        // separate and stays on screen until one of its actions runs.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Stores the protocol index, refreshes its label and posts a disconnect, so a new protocol
     * takes effect on the next connection.
     */
    public void showProtocolDialog() {
        String[] items = this.getResources().getStringArray(R.array.xieYiItems);
        int selectItemIndex = PrefsUtils.getInt("PREF_KEY_SETTING_XIE_YI_INDEX", 0);
        new QMUIDialog.CheckableDialogBuilder(this)
                .setTitle(R.string.title_xuan_ze)
                .setCheckedIndex(selectItemIndex)
                .addItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefsUtils.putInt("PREF_KEY_SETTING_XIE_YI_INDEX", which);
                        SettingsActivity.this.updateProtocolText();
                        notifyDisconnect();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Stores the picked index, which drives the label, and the duration that
     * AppPrefs.getAutoSaveDuration returns. Index 0 maps to 1000 ms and index 1 to 2000 ms; any
     * other index stores only the index and keeps the previous duration.
     */
    public void showAutoSaveDurationDialog() {
        String[] items = this.getResources().getStringArray(R.array.durationItems);
        int selectItemIndex = PrefsUtils.getInt("PREF_KEY_SETTING_DURATION_INDEX", 0);
        new QMUIDialog.CheckableDialogBuilder(this)
                .setTitle(R.string.title_xuan_ze)
                .setCheckedIndex(selectItemIndex)
                .addItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefsUtils.putInt("PREF_KEY_SETTING_DURATION_INDEX", which);
                        switch (which) {
                            case 0:
                                PrefsUtils.putLong("PREF_KEY_AUTO_SAVE_DURATION", 1000L);
                                break;
                            case 1:
                                PrefsUtils.putLong("PREF_KEY_AUTO_SAVE_DURATION", 2000L);
                                break;
                            default:
                                break;
                        }
                        updateAutoSaveDurationText();
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Posts a MainActivity.MessageEvent carrying "DISCONNECT" to the default EventBus, which hands
     * it to any registered subscribers of that event type.
     */
    private void notifyDisconnect() {
        EventBus.getDefault().post(new MainActivity.MessageEvent("DISCONNECT"));
    }
}
