/*
 * Main weighing screen that connects to a scale over classic Bluetooth SPP, BLE or a WiFi socket,
 * turns the incoming bytes into weight readings and saves chosen readings as database records.
 * Each transport's receive callback appends raw bytes to byteQueue under byteLock and wakes
 * parserThread. That thread splits the stream at 0x5A bytes, parses each frame, applies optional
 * peak holding and stability timing, and posts numbered messages to uiHandler so that view updates
 * happen on the main thread. Saving, from the button or from the auto-save message, goes through
 * saveRecord, which shares pendingSave with the parser under saveLock. Picking a device runs
 * connect, a permission check, a BLE scan, an EventBus scan-finished event and a picker dialog
 * before selectDevice opens the chosen link.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.clj.fastble.data.BleDevice;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.reginald.editspinner.EditSpinner;
import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.BleConnectCallback;
import unnamed.BleException;
import unnamed.BleManager;
import unnamed.BleNotifyCallback;
import unnamed.BleScanCallback;
import unnamed.BleScanRule;
import unnamed.BleWriteCallback;
import unnamed.BluetoothDeviceInfo;
import unnamed.LoadingAnimator;
import unnamed.SocketClient;
import unnamed.ToastUtil;

public class MainActivity extends BaseActivity {

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Paired classic devices, rebuilt from the adapter each time a scan finishes; their entries
     * always come first in deviceList.
     */
    List<BluetoothDevice> bondedDevices;
    /**
     * BLE device from the last successful BLE connection; writes, notifications and the disconnect
     * in onDestroy all use it.
     */
    public BleDevice bleDevice;
    /**
     * Holds the tip dialog from the latest showProgressDialog call, so dismissProgressDialog
     * closes that one.
     */
    QMUITipDialog progressDialog;
    String scanServiceUuid;
    /**
     * Service and characteristic UUIDs for BLE writes and for the notify subscription, chosen
     * during service discovery in connectBle.
     */
    String writeServiceUuid;
    String writeCharacteristicUuid;
    LayoutInflater inflater;
    /**
     * Passed to the permission request; onPermissionsGranted and onPermissionsDenied receive it
     * but do not read it.
     */
    int requestCode;
    /**
     * Filled while a BLE scan runs, cleared when the next scan starts, and read when the
     * scan-finished event arrives.
     */
    List<BleDevice> scannedBleDevices;
    /**
     * Index-aligned with the rows of the device picker: bonded classic devices with type 0, then
     * scanned BLE devices with type 1.
     */
    List<BluetoothDeviceInfo> deviceList;

    private LinearLayout focusLayout;
    private TextView weightView;
    private TextView unitView;
    private TextView totalUnitView;
    private TextView statusView;
    private TextView totalView;
    private CheckBox autoSaveBox;
    private EditSpinner nameSpinner;
    private EditSpinner noSpinner;
    private Button saveButton;
    private Context context;
    /**
     * Written by the transport callbacks and drained by parserThread; every access in this class
     * is inside synchronized (byteLock).
     */
    private Queue<Byte> byteQueue;
    private Object byteLock;
    /**
     * Guards pendingSave, previousWeight and lastChangeTime between the parser's stability step
     * and saveRecord on the main thread.
     */
    private final Object saveLock = new Object();
    private Thread parserThread;
    /**
     * Reference weight for stability timing; replaced whenever a reading differs from it, and in
     * peak mode it is also the value being held.
     */
    private Double previousWeight;
    /**
     * Previous raw reading in peak mode, used to count consecutive drops.
     */
    private Double lastWeight;
    /**
     * Becomes true once a reading that is not near zero has stayed unchanged for the auto-save
     * duration; saveRecord refuses to save unless it is true.
     */
    private Boolean pendingSave;
    /**
     * Set after a record is written and cleared when the weight returns near zero, so one load is
     * not saved twice.
     */
    private boolean saved;
    /**
     * Keeps the auto-save message from being posted more than once per load; cleared together with
     * saved.
     */
    private boolean promptSent;
    /**
     * In peak mode, the number of consecutive readings lower than the one before; any reading that
     * is not lower resets it to 0.
     */
    private int unchangedCount;
    /**
     * Epoch milliseconds of the last weight change; the stable time is measured from here.
     */
    private long lastChangeTime;
    private boolean autoSaveEnabled;
    BluetoothSPP bluetoothSpp;
    SocketClient wifiClient;
    /**
     * Device chosen in the picker or restored for auto-connect; its type decides SPP or BLE in
     * sendBytes, and it is stored in prefs on connect.
     */
    private BluetoothDeviceInfo selectedDevice;
    private int selectedIndex;
    /**
     * Set by the connect, disconnect and failure callbacks of all three transports;
     * ensureConnected gates the buttons on it.
     */
    private boolean connected;
    /**
     * SPP sets "Bluetooth" and the WiFi and BLE callbacks set an empty string; the DISCONNECT
     * event uses it to decide what to close.
     */
    private String connectionType;

    private final String statusUnconnect = "STATUS_UNCONNECT";
    private final String statusConnected = "STATUS_CONNECTED";
    private final String statusReceived = "STATUS_RECEIVED";
    private final String statusStabled = "STATUS_STABLED";
    private final String statusFengZhi = "STATUS_FENG_ZHI";
    /**
     * Holds one of the five status constants; changed by the connection callbacks, by the parser
     * thread directly and by handler messages 6, 7 and 9.
     */
    private String status;

    List<String> historyBuffer = new ArrayList<>();
    List<String> tempBuffer = new ArrayList<>();

    private final int stableTimeoutSeconds = 60;

    /** 主线程消息处理：1 显示重量，5 保存，6 已接收，7 稳定，9 重置为已接收。 */
    private Handler uiHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, the
        // main thread, so these branches may touch views.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            if (what != 1) {
                switch (what) {
                    case 5:
                        saveRecord();
                        break;
                    case 6:
                        // The first frame after a connect turns Connected into Received. While
                        // Stabled the text is left alone until the parser sets status back to
                        // Received on a weight change, after which the next message 6 rewrites the
                        // text.
                        if (statusConnected.equals(status)) {
                            status = statusReceived;
                        }
                        if (statusReceived.equals(status)) {
                            statusView.setText(R.string.jie_shou);
                            // Both setText calls run in peak mode, and the second one decides the
                            // text shown.
                            if (AppPrefs.isFengZhiBaoChiOn()) {
                                statusView.setText(R.string.feng_zhi);
                            }
                        }
                        break;
                    case 7:
                        // Posted by sendStableMessage for every reading taken once the weight has
                        // been unchanged past the duration, so it repeats while the load stays
                        // put.
                        status = statusStabled;
                        if (AppPrefs.isFengZhiBaoChiOn()) {
                            statusView.setText(getString(R.string.weng_ding) + "/" + getString(R.string.feng_zhi));
                            break;
                        }
                        statusView.setText(R.string.weng_ding);
                        break;
                    case 9:
                        // Changes only the status field; the text follows on the next message 6.
                        status = statusReceived;
                        break;
                    default:
                        break;
                }
            } else {
                // The parser attaches the WeightResult after peak holding, so in peak mode the
                // shown value can be the held peak rather than the raw reading.
                WeightResult result = (WeightResult) message.obj;
                showWeight(result.getWeight());
            }
        }
    };

    /**
     * 保持屏幕常亮
     */
    public static void keepScreenOn(final Activity activity) {
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible, with no wake
        // lock to release.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** 从 R.array.main_loading 读取所有帧的 drawable 资源 ID。 */
    private int[] loadingFrameIds() {
        // Resource IDs come back in array order, with -1 for an entry that is not a resource; the
        // TypedArray is recycled after reading.
        TypedArray ta = getResources().obtainTypedArray(R.array.main_loading);
        int[] ids = new int[ta.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ta.getResourceId(i, -1);
        }
        ta.recycle();
        return ids;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // All shared state is set before the listeners and parserThread that read it are created
        // below.
        byteQueue = new LinkedList<>();
        byteLock = new Object();
        pendingSave = false;
        saved = false;
        promptSent = false;
        unchangedCount = 0;
        lastChangeTime = 0;
        autoSaveEnabled = false;
        bluetoothSpp = null;
        wifiClient = null;
        requestCode = 1;
        scannedBleDevices = new ArrayList<>();
        deviceList = new ArrayList<>();
        selectedIndex = -1;
        connected = false;
        connectionType = "";
        status = statusUnconnect;


        scanServiceUuid = "";
        writeServiceUuid = "";
        writeCharacteristicUuid = "";
        // BleManager is initialised before its scan rule is set and before any scan or connect
        // call.
        BleManager.getInstance().init(getApplication());
        BleScanRule scanRule = new BleScanRule.Builder()
                .setServiceUuids(scanServiceUuid.isEmpty() ? null : new UUID[]{UUID.fromString(scanServiceUuid)})      // 只扫描指定服务的设备
                .setScanTimeOut(1000L)  // 扫描超时时间
                .build();
        // The 1000 ms timeout applies to every scan later started from onPermissionsGranted.
        BleManager.getInstance().initScanRule(scanRule);
        inflater = LayoutInflater.from(this);
        context = this;
        // Paired with the unregister in onDestroy; onMessageEvent receives nothing unless this
        // registration is made.
        EventBus.getDefault().register(this);
        TextView tvWeight = findViewById(R.id.tvWeight);
        // Weight digits use a seven-segment style font loaded from the app assets.
        String fontName = "fonts/digital-7.ttf";
        Typeface font = Typeface.createFromAsset(getAssets(), fontName);
        tvWeight.setTypeface(font);

        // 主界面加载动画，播放结束后隐藏
        ImageView ivLoading = findViewById(R.id.ivMainLoding);
        // The animator plays the frame IDs on ivLoading, and its onEnd callback hides the image.
        LoadingAnimator animator = new LoadingAnimator(ivLoading, loadingFrameIds(), 50, false);
        animator.setListener(new LoadingAnimator.Listener() {
            @Override public void onStart() { Log.d("MainActivity", "start"); }
            @Override public void onEnd() { Log.d("MainActivity", "end"); ivLoading.setVisibility(View.GONE); }
            @Override public void onRepeat() { Log.d("MainActivity", "repeat"); }
        });

        keepScreenOn(this);

        findViewById(R.id.btnConnect).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Manual connect passes false, so on the Bluetooth path a saved device is ignored
                // and the scan and picker always run.
                connect(false);
            }
        });

        findViewById(R.id.tvYssm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, MyLaunchActivity.class);
                intent.putExtra("key", "1");
                MainActivity.this.startActivity(intent);
            }
        });

        // Both the SPP and WiFi transports are prepared at every start, whichever connection type
        // is chosen in the settings.
        setupBluetoothSpp();
        setupWifiSocket();
        // Used later for the bonded-device list when a scan finishes.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        focusLayout = findViewById(R.id.llDefaultFocus);
        weightView = findViewById(R.id.tvWeight);
        unitView = findViewById(R.id.tvDw);
        totalUnitView = findViewById(R.id.tvLeiJiDw);
        statusView = findViewById(R.id.tvStatus);
        totalView = findViewById(R.id.tvLeiJi);
        autoSaveBox = findViewById(R.id.cbAutoSave);
        nameSpinner = findViewById(R.id.etHName);
        noSpinner = findViewById(R.id.etHNo);
        findViewById(R.id.btnSetting).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnViewLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IdleTimer.reset(view.getContext(), 60);
                Intent intent = new Intent(getApplicationContext(), ChengZhongListActivity.class);
                startActivity(intent);
            }
        });
        saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IdleTimer.reset(view.getContext(), 60);
                // The button uses the same saveRecord as auto-save, so a manual save also needs a
                // stable weight (pendingSave).
                saveRecord();
            }
        });
        findViewById(R.id.btnZhiLin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IdleTimer.reset(view.getContext(), 60);
                // ensureConnected shows a dialog and returns false when there is no link, so no
                // command is sent without one.
                if (ensureConnected()) {
                    sendZeroCommand();
                }
            }
        });
        findViewById(R.id.btnGuanJi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IdleTimer.reset(view.getContext(), 60);
                // Shutdown needs a confirmation dialog; only the confirm action sends the command.
                if (ensureConnected()) {
                    new QMUIDialog.MessageDialogBuilder(context)
                            .setTitle(R.string.msg_title)
                            .setMessage(R.string.guan_ji_warn)
                            .addAction(R.string.cancel, new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                }
                            })
                            .addAction(0, R.string.confirm, 2, new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    sendShutdownCommand();
                                    dialog.dismiss();
                                }}
                            )
                            .show();
                }
            }
        });

        // 自动保存按钮
        autoSaveBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IdleTimer.reset(view.getContext(), 60);
                // The click has already toggled the box; when there is no link the box is
                // unchecked again and autoSaveEnabled is not touched.
                final boolean isChecked = ((CheckBox) view).isChecked();
                if (ensureConnected()) {
                    autoSaveEnabled = isChecked;
                } else {
                    ((CheckBox) view).setChecked(false);
                }
            }
        });
        // Runs for the life of the activity; the only way out is an interrupt while it waits on
        // byteLock.
        parserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Byte> receivedBytes = new ArrayList<>();
                while (true) {
                    synchronized (byteLock) {
                        // The lock is held while a frame is parsed, so callbacks adding bytes wait
                        // until that frame is done.
                        if (!byteQueue.isEmpty()) {
                            Byte tmp = byteQueue.poll();
                            // 0x5A marks a frame boundary. For the stream 5A a b 5A c, the second
                            // 5A parses [5A, a, b], a new buffer starts as [5A], and c is appended
                            // to it.
                            if (tmp.equals((byte) 0x5A)) {
                                try {
                                    // The parser receives the whole buffer including its leading
                                    // 0x5A; a null result skips all the steps below for this
                                    // frame.
                                    WeightResult result = FrameParser.parseFrame(receivedBytes.toArray(new Byte[0]));
                                    if (result != null) {
                                        // Message 6 goes out for each parsed frame, ahead of the
                                        // weight message.
                                        uiHandler.obtainMessage(6).sendToTarget();

                                        if (result.getQianYa()) {
                                            uiHandler.obtainMessage(8).sendToTarget();
                                        }
                                        // Peak hold needs a positive reference. The count is
                                        // checked before it is updated, so readings are held while
                                        // at most five drops have been counted; starting from 0,
                                        // the seventh falling reading in a row is the first shown
                                        // raw.
                                        if (AppPrefs.isFengZhiBaoChiOn() && previousWeight != null && previousWeight > 0) {
                                            Double weight = Double.valueOf(result.getWeight());
                                            //与上一个重量比较
                                            if (unchangedCount <= 5 && !isWithinTolerance(result.getWeight(), 3.0) && weight < previousWeight) {
                                                // The replaced reading then equals previousWeight,
                                                // so the stability step below sees no change and the
                                                // held peak can become stable and pending.
                                                result.setWeight(previousWeight.toString());
                                            }
                                            if (lastWeight != null) {
                                                // weight still holds the raw value after the
                                                // replacement, so the drop count follows the real
                                                // readings.
                                                if (weight < lastWeight) {
                                                    unchangedCount++;
                                                } else {
                                                    unchangedCount = 0;
                                                }
                                            }
                                            lastWeight = weight;
                                        }
                                        Message message = uiHandler.obtainMessage(1);
                                        message.obj = result;
                                        message.sendToTarget();

                                        // Locked because saveRecord on the main thread reads and
                                        // clears pendingSave.
                                        synchronized (saveLock) {
                                            if (previousWeight != null && previousWeight > 0) {
                                                Double weight = Double.valueOf(result.getWeight());
                                                //当与上一个重量相同时
                                                double diff = Math.abs(BigDecimal.valueOf(previousWeight).subtract(BigDecimal.valueOf(weight)).doubleValue());
                                                long now = new Date().getTime();
                                                if (diff == 0) {
                                                    //已稳定足够时间
                                                    if ((now - lastChangeTime) >= AppPrefs.getAutoSaveDuration()) {
                                                        // A stable weight near zero never becomes pending.
                                                        // With base 20, "0.15" has tolerance 0.2 and is
                                                        // skipped, while "1.25" exceeds it and sets
                                                        // pendingSave.
                                                        if (!isWithinTolerance(result.getWeight(), 20.0)) {
                                                            //待保存状态为true
                                                            pendingSave = true;
                                                        }
                                                        sendStableMessage();
                                                    }
                                                } else {
                                                    //不同，取消待保存
                                                    status = statusReceived;
                                                    // A change resets everything: message 9 goes out
                                                    // only if a pending save is cancelled, the new
                                                    // reading becomes the reference and the timer
                                                    // restarts.
                                                    if (pendingSave) {
                                                        sendReceivedMessage();
                                                    }
                                                    previousWeight = Double.valueOf(result.getWeight());
                                                    lastChangeTime = now;
                                                    pendingSave = false;
                                                }
                                            } else {
                                                // No positive reference yet, for example the first
                                                // frame or a zero reading, so the reading becomes
                                                // the reference. A scale sitting at 0 comes through
                                                // here every time and never turns stable.
                                                status = statusReceived;
                                                if (pendingSave) {
                                                    sendReceivedMessage();
                                                }
                                                previousWeight = Double.valueOf(result.getWeight());
                                                lastChangeTime = new Date().getTime();
                                                pendingSave = false;
                                            }
                                        }

                                        //没有保存状态且待保存状态为true,发送保存消息
                                        if (autoSaveEnabled && pendingSave && !saved && !promptSent) {
                                            // promptSent is set as soon as message 5 is posted,
                                            // even if saveRecord then refuses, so auto-save is not
                                            // tried again until the weight returns near zero.
                                            uiHandler.obtainMessage(5).sendToTarget();
                                            promptSent = true;
                                        }

                                        // Near zero means within 3 units of the last digit, for
                                        // example "0.02" against 0.03; this allows the next load
                                        // to be saved again.
                                        if (isWithinTolerance(result.getWeight(), 3.0)) {
                                            saved = false;
                                            promptSent = false;
                                        }
                                    }
                                } catch (Exception e) {
                                    // A frame that throws is logged with its bytes, and the buffer
                                    // is still reset below, so the next frame starts fresh.
                                    Log.e("MainActivity", Arrays.toString(receivedBytes.toArray(new Byte[0])), e);
                                    e.printStackTrace();
                                }
                                receivedBytes = new ArrayList<>();
                                receivedBytes.add((byte) 0x5A);
                            } else {
                                receivedBytes.add(tmp);
                            }
                        } else {
                            try {
                                // Woken by notify from any receive callback; the loop checks the
                                // queue again before reading, so a wake-up with no data just waits
                                // again.
                                byteLock.wait();
                            } catch (InterruptedException e) {
                                Log.e("MainActivity", "flag.wait", e);
                                e.printStackTrace();
                                // onDestroy interrupts the thread, and wait throws at once even if
                                // the interrupt came while a frame was being parsed, so the thread
                                // ends here.
                                return;
                            }
                        }
                    }
                }
            }
        });
        // Started after every field it reads has been set above.
        parserThread.start();

        weightView.setText("");
        // Names are restored before refreshHistory because the total it shows is summed for the
        // current name and number.
        restoreLastNames();
        refreshHistory();

        if (AppPrefs.isAutoConnectOn()) {
            // Auto-connect passes true, so a device saved by an earlier connection is used without
            // scanning.
            connect(true);
        }
    }

    /**
     * 按小数位数换算容差，判断重量绝对值是否在容差内。
     */
    private boolean isWithinTolerance(String weight, double baseTolerance) {
        // The base tolerance is counted in units of the last decimal place. For "12.34", len 5 and
        // index 2 give 2 decimals, so the tolerance is 3.0/100 = 0.03; "1." has 0 decimals and
        // keeps 3.0. A string that does not parse throws, and the parser's catch handles that.
        double realTolerance = baseTolerance;
        if (weight.indexOf(".") != -1) {
            int len = weight.length();
            int index = weight.indexOf(".");
            realTolerance = baseTolerance / Math.pow(10, len - 1 - index);
        }
        return Math.abs(Double.valueOf(weight)) <= realTolerance;
    }

    /**
     * 蓝牙经典（SPP）连接管理器初始化：注册数据接收、连接与状态回调。
     */
    private void setupBluetoothSpp() {
        bluetoothSpp = new BluetoothSPP(this);
        bluetoothSpp.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data, String deviceAddress) {
                synchronized (byteLock) {
                    // Calling notify before adding the bytes still works: the waiting thread
                    // cannot resume until this block releases byteLock, and by then the bytes are
                    // queued.
                    byteLock.notify();
                    for (byte b : data) {
                        byteQueue.add(b);
                    }
                }

            }
        });
        bluetoothSpp.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String deviceName, String deviceAddress) {
                Log.d("MainActivity", "onDeviceConnected");
                ToastUtil.success(getApplicationContext(), context.getString(R.string.lian_jie_cheng_gong), Toast.LENGTH_SHORT, true).show();
                dismissProgressDialog();
                connected = true;
                connectionType = "Bluetooth";
                status = statusConnected;
                // The stored device is what AppPrefs.getSavedDevice returns on a later
                // auto-connect.
                AppPrefs.saveDevice(selectedDevice);
            }

            public void onDeviceDisconnected() {
                Log.d("MainActivity", "onDeviceDisconnected");
                ToastUtil.error(getApplicationContext(), getString(R.string.duan_kai_lian_jie), Toast.LENGTH_SHORT, true).show();
                showDisconnectedStatus();
                connected = false;
                status = statusUnconnect;
            }

            public void onDeviceConnectionFailed() {
                Log.d("MainActivity", "onDeviceConnectionFailed");
                ToastUtil.error(getApplicationContext(), context.getString(R.string.lian_jie_shi_bai), Toast.LENGTH_SHORT, true).show();
                dismissProgressDialog();
                selectedIndex = -1;
                connected = false;
                status = statusUnconnect;
            }

        });
        bluetoothSpp.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            public void onServiceStateChanged(int state) {
                // These branches only log; each numeric state is labelled by its log tag.
                if (state == 3) {
                    Log.d("MainActivity", "STATE_CONNECTED");
                } else if (state == 2) {
                    Log.d("MainActivity", "STATE_CONNECTING");
                } else if (state == 1) {
                    Log.d("MainActivity", "STATE_LISTEN");
                } else if (state == 0) {
                    Log.d("MainActivity", "STATE_NONE");
                }
            }

        });
        // setupService runs again in connectBluetooth before each connect.
        bluetoothSpp.setupService();
    }

    /**
     * WiFi 连接管理器初始化：注册数据和连接状态监听并启动服务。
     */
    private void setupWifiSocket() {
        // WiFi data goes into the same byteQueue, so the parser does not depend on the transport.
        wifiClient = new SocketClient(context);
        wifiClient.setOnDataReceivedListener(new SocketClient.DataListener() {
            @Override
            public void onReceive(byte[] data, String deviceAddress) {
                synchronized (byteLock) {
                    byteLock.notify();
                    for (byte b : data) {
                        byteQueue.add(b);
                    }
                }

            }
        });
        wifiClient.setConnectionListener(new SocketClient.ConnectionListener() {
            public void onConnected(String deviceAddress, String deviceName) {
                Log.d("MainActivity", "onDeviceConnected");
                ToastUtil.success(getApplicationContext(), context.getString(R.string.lian_jie_cheng_gong), Toast.LENGTH_SHORT, true).show();
                dismissProgressDialog();
                connected = true;
                // Unlike SPP, a WiFi connection does not store the device and leaves
                // connectionType empty, the same value BLE uses.
                connectionType = "";
                status = statusConnected;
            }

            public void onDisconnected() {
                Log.d("MainActivity", "onDeviceDisconnected");
                ToastUtil.error(getApplicationContext(), getString(R.string.duan_kai_lian_jie), Toast.LENGTH_SHORT, true).show();
                showDisconnectedStatus();
                connected = false;
                status = statusUnconnect;
            }

            public void onConnectionFailed() {
                Log.d("MainActivity", "onDeviceConnectionFailed");
                ToastUtil.error(getApplicationContext(), context.getString(R.string.lian_jie_shi_bai), Toast.LENGTH_SHORT, true).show();
                dismissProgressDialog();
                connected = false;
                status = statusUnconnect;
            }
        });
        wifiClient.setupService();
    }

    /**
     * BLE 连接成功：保存当前设备，更新连接状态。
     */
    private void handleConnected() {
        // BLE counterpart of the SPP connected callback; it stores selectedDevice for auto-connect
        // but leaves connectionType empty.
        Log.d("MainActivity", "onDeviceConnected");
        ToastUtil.success(getApplicationContext(), context.getString(R.string.lian_jie_cheng_gong), Toast.LENGTH_SHORT, true).show();
        dismissProgressDialog();
        connected = true;
        connectionType = "";
        status = statusConnected;
        AppPrefs.saveDevice(selectedDevice);
    }

    /**
     * BLE 断开连接回调
     */
    public void handleDisconnected() {
        Log.d("MainActivity", "onDeviceDisconnected");
        ToastUtil.error(getApplicationContext(), getString(R.string.duan_kai_lian_jie), Toast.LENGTH_SHORT, true).show();
        showDisconnectedStatus();
        connected = false;
        status = statusUnconnect;
    }

    /**
     * BLE 连接失败回调
     */
    public void handleConnectionFailed() {
        Log.d("MainActivity", "onDeviceConnectionFailed");
        ToastUtil.error(getApplicationContext(), context.getString(R.string.lian_jie_shi_bai), Toast.LENGTH_SHORT, true).show();
        dismissProgressDialog();
        connected = false;
        status = statusUnconnect;
    }

    /**
     * 关机命令：根据连接类型（Zero=蓝牙、One=WiFi）发送空字节数组。
     */
    private void sendShutdownCommand() {
        // The route follows the connection-type preference, not selectedDevice. On the Bluetooth
        // route sendBytes then picks SPP or BLE and sends nothing if no device is selected. A
        // failure shows e.toString() in a toast.
        if (AppPrefs.isConnectionTypeZero()) {
            try {
                sendBytes(new byte[]{});
            } catch (Exception e) {
                ToastUtil.error(context, e.toString(), Toast.LENGTH_SHORT, true).show();
            }
        } else if (AppPrefs.isConnectionTypeOne()) {
            try {
                wifiClient.send(new byte[]{}, false);
            } catch (Exception e) {
                ToastUtil.error(context, e.toString(), Toast.LENGTH_SHORT, true).show();
            }
        }
    }

    /**
     * 根据当前选中设备类型分发字节数组：SPP 直接写、Ble 走 BLE Manager 写特征值。
     */
    private void sendBytes(byte[] bytes) {
        // Types other than 0 and 1, and a null device, are ignored.
        if (selectedDevice != null) {
            if (selectedDevice.getType() == 0) {
                bluetoothSpp.send(bytes, false);
            } else if (selectedDevice.getType() == 1) {
                sendBleBytes(bytes);
            }
        }
    }

    /**
     * Ble（Ble Manager）写特征值底层调用。
     */
    private void sendBleBytes(byte[] bytes) {
        // Uses bleDevice and the write UUIDs set in connectBle; success and failure are only
        // logged and the user is not told.
        BleManager.getInstance().write(this.bleDevice, writeServiceUuid, writeCharacteristicUuid, bytes, new BleWriteCallback() {

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Log.d("MainActivity", "BleWriteSuccess");
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.d("MainActivity", "BleWriteFail");
            }
        });
    }

    /**
     * 置零命令：根据连接类型发送空字节数组。
     */
    private void sendZeroCommand() {
        // Same routing as the shutdown command, but the toast shows only the exception message.
        if (AppPrefs.isConnectionTypeZero()) {
            try {
                sendBytes(new byte[]{});
            } catch (Exception e) {
                ToastUtil.error(context, e.getMessage(), Toast.LENGTH_SHORT, true).show();
            }
        } else if (AppPrefs.isConnectionTypeOne()) {
            try {
                wifiClient.send(new byte[]{}, false);
            } catch (Exception e) {
                ToastUtil.error(context, e.getMessage(), Toast.LENGTH_SHORT, true).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus moves to the plain layout, away from the name and number fields.
        focusLayout.requestFocus();
        // History and units are read again each time the screen returns, so changes made in the
        // settings or the record list show up.
        refreshHistory();
        refreshUnits();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "onDestroy");
        // All three transports are closed whatever one was used, then the parser thread is
        // interrupted so it exits at its wait.
        bluetoothSpp.stopService();
        wifiClient.stopService();
        BleManager.getInstance().disconnect(bleDevice);
        parserThread.interrupt();
        EventBus.getDefault().unregister(this);
    }

    /** 从 SharedPreferences 恢复上次输入的户名与编号。 */
    private void restoreLastNames() {
        // The same keys are written by buildAndSaveRecord after every save; an empty string is
        // restored when nothing is stored.
        String lastName = PrefsUtils.getString("PREF_KEY_LAST_HNAME", "");
        String lastNo = PrefsUtils.getString("PREF_KEY_LAST_HNO", "");
        nameSpinner.setText(lastName);
        noSpinner.setText(lastNo);
    }

    /** 发送消息 7 到主线程，将状态栏标为"稳定"。 */
    private void sendStableMessage() {
        uiHandler.obtainMessage(7).sendToTarget();
    }

    /** 发送消息 9 到主线程，将状态置为"已接收"。 */
    private void sendReceivedMessage() {
        uiHandler.obtainMessage(9).sendToTarget();
    }

    /** 检查是否已连接，未连接时弹框提示"请连接设备"。 */
    private boolean ensureConnected() {
        // Callers skip their command when this returns false, after the dialog has been shown.
        if (!connected) {
            showMessageDialog(R.string.qing_lian_jie_she_bei);
        }
        return connected;
    }

    /** 将状态栏更新为"未连接"，同时清空主界面重量显示。 */
    private void showDisconnectedStatus() {
        statusView.setText(R.string.wei_lian_jie);
        weightView.setText("");
    }

    /**
     * 保存当前重量记录：满足条件时写入数据库并刷新历史。
     */
    private void saveRecord() {
        // Shares saveLock with the parser. It runs on the main thread, either from handler message
        // 5 or from the save button.
        synchronized (saveLock) {
            if (pendingSave) {
                // Once the largest stored weight id is above 1000, a dialog is shown and nothing
                // is written.
                if (DbUtils.getMaxWeightId(context) > 1000) {
                    showMessageDialog(R.string.saved_chao_yiqian);
                } else {
                    if (!saved) {
                        // The write is synchronous on the main thread, so the button is disabled
                        // and enabled again within the same call.
                        saveButton.setEnabled(false);
                        Toast toast = ToastUtil.info(getApplicationContext(), context.getString(R.string.saving), Toast.LENGTH_SHORT, true);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        buildAndSaveRecord();

                        saveButton.setEnabled(true);
                        // Clearing pendingSave and setting saved stops both the button and
                        // auto-save from writing the same stable load again until the weight goes
                        // near zero.
                        pendingSave = false;
                        saved = true;
                        AppPrefs.addRecentHno(getHNo());
                        AppPrefs.addRecentHname(getHName());
                    } else {
                        ToastUtil.normal(getApplicationContext(), getString(R.string.yi_jing_bao_cun_guo)).show();
                    }
                }
            } else {
                ToastUtil.normal(getApplicationContext(), getString(R.string.bu_man_zu_tiao_jian)).show();
            }
        }
    }

    private String getWeightValue() {
        // Takes the text up to the first space from the weight display; an empty display gives an
        // empty string.
        return weightView.getText().toString().split(" ")[0];
    }

    private String appendUnit(String weight) {
        return weight + " " + AppPrefs.getUnitName();
    }

    /**
     * 将重量字符串写入 weightView。
     */
    private void showWeight(String weight) {
        weightView.setText(weight);
    }

    /** 将系统设置的单位同步到 unitView 和 totalUnitView。 */
    private void refreshUnits() {
        unitView.setText(AppPrefs.getUnitName());
        totalUnitView.setText(AppPrefs.getUnitName());
    }

    /**
     * 构建 WeightRecord 并写入数据库。
     */
    private void buildAndSaveRecord() {
        WeightRecord r = new WeightRecord();
        Date date = new Date();
        // refreshHistory splits this format at its single space into the date and time columns.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        r.setDate(sdf.format(date));
        r.setName(nameSpinner.getText().toString());
        r.setHno(noSpinner.getText().toString());
        // The value comes from the displayed text, so in peak mode the held peak is stored.
        r.setWeight(getWeightValue());
        r.setUnit(AppPrefs.getUnitName());
        DbUtils.insertWeight(r, getApplicationContext());
        ToastUtil.success(getApplicationContext(), context.getString(R.string.save_success), Toast.LENGTH_SHORT, true).show();
        // Stores the values that restoreLastNames reads on the next start.
        PrefsUtils.putString("PREF_KEY_LAST_HNAME", getHName());
        PrefsUtils.putString("PREF_KEY_LAST_HNO", getHNo());
        refreshHistory();
    }

    private String getHNo() {
        return noSpinner.getText().toString();
    }

    private String getHName() {
        return nameSpinner.getText().toString();
    }

    /**
     * 刷新历史重量列表：从数据库读取最近两条记录并显示累计重量。
     */
    private void refreshHistory() {
        TextView tvXuHao = findViewById(R.id.tvXuHao);
        TextView tvDate = findViewById(R.id.tvDate);
        TextView tvTime = findViewById(R.id.tvTime);
        TextView tvWeight2 = findViewById(R.id.tvWeight2);

        TextView tvXuHao2 = findViewById(R.id.tvXuHao2);
        TextView tvDate2 = findViewById(R.id.tvDate2);
        TextView tvTime2 = findViewById(R.id.tvTime2);
        TextView tvWeight22 = findViewById(R.id.tvWeight22);

        // Loads at most two records; the total is summed for the name and number now in the
        // fields.
        List<WeightRecord> ds = DbUtils.loadRecentWeights(context, 2);
        if (ds != null && ds.size() > 0) {
            Double sum = DbUtils.sumWeights(context, getHName(), getHNo());
            totalView.setText(sum.toString());
            WeightRecord r = ds.get(0);
            // With two records the first row shows index 1 and the second row index 0; with one
            // record only the first row is filled.
            if (ds.size() == 2) {
                r = ds.get(1);
            }
            // Expects the stored date to contain a space between date and time, as
            // buildAndSaveRecord writes it; without one, index 1 throws.
            String[] datetime = r.getDate().split(" ");
            tvXuHao.setText(r.getId() + "");
            tvDate.setText(datetime[0]);
            tvTime.setText(datetime[1]);
            tvWeight2.setText(appendUnit(r.getWeight()));

            if (ds.size() > 1) {
                WeightRecord r2 = ds.get(0);
                String[] datetime2 = r2.getDate().split(" ");
                tvXuHao2.setText(r2.getId() + "");
                tvDate2.setText(datetime2[0]);
                tvTime2.setText(datetime2[1]);
                tvWeight22.setText(appendUnit(r2.getWeight()));
            }
        } else {
            totalView.setText("");
            tvXuHao.setText("");
            tvDate.setText("");
            tvTime.setText("");
            tvWeight2.setText("");

            tvXuHao2.setText("");
            tvDate2.setText("");
            tvTime2.setText("");
            tvWeight22.setText("");
        }
    }

    /**
     * 显示进度对话框。
     */
    private void showProgressDialog(int resource) {
        // A new dialog is built on each call and kept in progressDialog for dismissProgressDialog.
        progressDialog = new QMUITipDialog.Builder(this)
                .setIconType(1)
                .setTipWord(getResources().getString(resource))
                .create();
        progressDialog.show();
    }

    /**
     * 显示系统消息提示框
     */
    private void showMessageDialog(int resource) {
        new QMUIDialog.MessageDialogBuilder(this)
                .setTitle(R.string.msg_title)
                .setMessage(resource)
                .addAction(R.string.confirm, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 关闭当前进度对话框。
     */
    private void dismissProgressDialog() {
        // Does nothing if no dialog has been built or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 启动连接流程
     */
    public void connect(Boolean autoConnect) {
        // Branches on the stored connection type; if neither type is set, nothing happens.
        if (AppPrefs.isConnectionTypeZero()) {
            if (bluetoothSpp.isBluetoothAvailable()) {
                if (bluetoothSpp.isBluetoothEnabled()) {
                    BluetoothDeviceInfo autoConnectDevice = null;
                    // The saved device is used only on auto-connect; otherwise, or if nothing is
                    // saved, the permission and scan path runs.
                    if (autoConnect) {
                        autoConnectDevice = AppPrefs.getSavedDevice();
                    }
                    if (autoConnectDevice != null) {
                        selectDevice(autoConnectDevice);
                    } else {
                        if (!BleManager.getInstance().isBluetoothEnabled()) {
                            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
                        }

                        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION};
                        // Without the permission, an explanation dialog comes first and its
                        // confirm button starts the request; with it, the request call is made at
                        // once.
                        if (!hasPermissions(permissions)) {
                            new QMUIDialog.MessageDialogBuilder(this)
                                    .setTitle("位置权限说明")
                                    .setMessage("扫描蓝牙电子秤时，需要蓝牙及位置权限。")
                                    .addAction(R.string.confirm, new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                            MainActivity.this.requestPermissionsIfNeeded(permissions, requestCode);
                                        }
                                    })
                                    .addAction(0, "", 2, new QMUIDialogAction.ActionListener() {
                                        @Override
                                        public void onClick(QMUIDialog dialog, int index) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            requestPermissionsIfNeeded(permissions, requestCode);
                        }
                    }
                } else {
                    showMessageDialog(R.string.lan_ya_wei_kai_qi);
                }
            } else {
                showMessageDialog(R.string.lan_ya_wei_kai_qi);
            }
        } else if (AppPrefs.isConnectionTypeOne()) {
            if (wifiClient.isAvailable()) {
                int state = wifiClient.getServiceState();
                Log.d("MainActivity", "state:" + state);
                // When getServiceState reports 3, a success tip is shown for 1000 ms instead of
                // connecting again.
                if (state == 3) {
                    showProgressDialog(R.string.lian_jie_cheng_gong);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                        }
                    }, 1000);
                } else {
                    showProgressDialog(R.string.connecting);
                    connectWifi();
                }
            } else {
                showMessageDialog(R.string.wifi_bu_ke_yong);
            }
        }
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        // The scan starts once permission is granted, and requestCode is not read. Results build
        // up in scannedBleDevices and are used when the finish event arrives.
        BleManager.getInstance().scan(new BleScanCallback() {

            @Override
            public void onScanStarted(boolean success) {
                // Clearing at the start keeps devices from an earlier scan out of the picker.
                scannedBleDevices.clear();
            }

            @Override
            public void onScanning(BleDevice device) {
                Log.e("", device + "");
                scannedBleDevices.add(device);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Log.e("", scanResultList + "");
                // The picker is built from this event, which onMessageEvent receives on the main
                // thread because of ThreadMode.MAIN.
                EventBus.getDefault().post(new MessageEvent("MSG_SCAN_FINISH"));
            }
        });
    }

    /**
     * WiFi 连接入口。
     */
    private void connectWifi() {
        // Starts the client service, then connects to the IP and port stored in prefs; the result
        // comes back through the connection listener.
        wifiClient.startService(false);
        wifiClient.connect(AppPrefs.getWifiIp(), AppPrefs.getWifiPort());
    }

    /**
     * SPP 蓝牙经典连接入口：按地址连接。
     */
    private void connectBluetooth(BluetoothDeviceInfo bluetoothDeviceInfo) {
        if (bluetoothDeviceInfo != null) {
            // The service is set up and started before each connect by address.
            bluetoothSpp.setupService();
            bluetoothSpp.startService(false);
            bluetoothSpp.connect(bluetoothDeviceInfo.getAddress());
        }
    }

    /**
     * EventBus 消息处理器：接收自定义消息。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if ("DISCONNECT".equals(event.action)) {
            // A DISCONNECT event while no link is up is ignored.
            if (connected) {
                if ("Bluetooth".equals(connectionType)) {
                    bluetoothSpp.disconnect();
                } else if ("".equals(connectionType)) {
                    // A BLE link sets the same connectionType as WiFi, so both are released.
                    wifiClient.disconnect();
                    BleManager.getInstance().disconnect(bleDevice);
                }
            }
        } else if ("MSG_SCAN_FINISH".equals(event.action)) {
            // 合并经典蓝牙已配对设备与 Ble 扫描结果，弹出选择列表
            bondedDevices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
            List<String> btInfoList = new ArrayList<>();
            // 列表与 deviceList 按下标对应，需先清空上次的结果
            deviceList.clear();
            for (BluetoothDevice device : bondedDevices) {
                // Each row reads name:address, and the matching BluetoothDeviceInfo is added to
                // deviceList at the same position.
                btInfoList.add(device.getName() + ":" + device.getAddress());
                BluetoothDeviceInfo bluetoothDeviceInfo = new BluetoothDeviceInfo();
                bluetoothDeviceInfo.setAddress(device.getAddress());
                bluetoothDeviceInfo.setName(device.getName());
                bluetoothDeviceInfo.setType(0);
                deviceList.add(bluetoothDeviceInfo);
            }
            for (BleDevice foundDevice : scannedBleDevices) {
                btInfoList.add(foundDevice.getName() + ":" + foundDevice.getMac());
                BluetoothDeviceInfo bleDeviceInfo = new BluetoothDeviceInfo();
                bleDeviceInfo.setAddress(foundDevice.getMac());
                bleDeviceInfo.setName(foundDevice.getName());
                bleDeviceInfo.setType(1);
                deviceList.add(bleDeviceInfo);
            }
            // No dialog is shown when no bonded or scanned devices were found.
            if (btInfoList.size() > 0) {
                // setCheckedIndex(1) pre-checks the second row of the list.
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle(R.string.xuan_ze_pei_dui_bt)
                        .setCheckedIndex(1)
                        .addItems(btInfoList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes deviceList directly because both lists were filled
                                // in the same order above.
                                BluetoothDeviceInfo bluetoothDeviceInfo = deviceList.get(which);
                                selectDevice(bluetoothDeviceInfo);
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    private void selectDevice(BluetoothDeviceInfo selectedDevice) {
        // Stored before connecting so the connected callbacks can save this device for
        // auto-connect.
        this.selectedDevice = selectedDevice;
        if (selectedDevice.getType() == 0) {
            int state = bluetoothSpp.getServiceState();
            Log.d("MainActivity", "state:" + state);
            // If the SPP service already reports state 3, a success tip is shown briefly and no
            // new connect is made.
            if (state == 3) {
                showProgressDialog(R.string.lian_jie_cheng_gong);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                }, 1000);
            } else {
                showProgressDialog(R.string.connecting);
                connectBluetooth(selectedDevice);
            }
        } else if (selectedDevice.getType() == 1) {
            showProgressDialog(R.string.connecting);
            // BLE connects by the address string; the result comes back through the callbacks in
            // connectBle.
            connectBle(selectedDevice.getAddress());
        }
    }

    /**
     * Ble 连接入口 connect，注册 BleConnectCallback 回调。
     */
    private void connectBle(String connectAddress) {
        BleManager.getInstance().connect(connectAddress, new BleConnectCallback() {
            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                handleConnectionFailed();
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                // bleDevice is set before handleConnected and before the notify call below, which
                // both depend on it.
                bleDevice = device;
                Log.d("MainActivity", "Ble:ConnectSuccess");
                handleConnected();
                List<BluetoothGattService> gattServices = gatt.getServices();
                // Goes through the discovered services to choose the write UUIDs before the notify
                // subscription uses them.
                for (BluetoothGattService gattService : gattServices) {
                    if (gattService.getUuid().toString().equals("")) {
                        if (gattService.getCharacteristics().size() <= 2) {
                            writeServiceUuid = "";
                            writeCharacteristicUuid = "";
                            break;
                        }
                    } else if (gattService.getUuid().toString().equals("")) {
                        writeServiceUuid = "";
                        writeCharacteristicUuid = "";
                        break;
                    }
                }
                // Notifications come from the same service and characteristic used for writes.
                // Incoming data goes into byteQueue like the other transports.
                BleManager.getInstance().notify(device, writeServiceUuid, writeCharacteristicUuid, new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.d("MainActivity", "Ble:NotifySuccess");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        synchronized (byteLock) {
                            // connected is set true again on every notification, not only in the
                            // connect callback.
                            connected = true;
                            byteLock.notify();
                            for (byte b : data) {
                                byteQueue.add(b);
                            }
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                    }
                });

            }

            @Override
            public void onDisConnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status) {
                // Every BLE disconnect, whether started by the app or not, goes to
                // handleDisconnected.
                handleDisconnected();
            }

            @Override
            public void onStartConnect() {
            }
        });
    }

    @Override
    protected void onPermissionsDenied(int requestCode) {
    }

    /**
     * EventBus payload whose action is compared with "DISCONNECT" and "MSG_SCAN_FINISH"; the outer
     * class reads its private field directly, which Java allows for a nested class.
     */
    public static class MessageEvent {

        private String action;

        public MessageEvent(String action) {
            this.action = action;
        }
    }
}
