/*
 * Shows stored weight records in a list, filters them by name, item number and a time range, lets
 * the user delete rows, and prints the list on a paired Bluetooth printer over a serial-port
 * profile link. onCreate wires the views and loads all records; searches go through DbUtils and
 * reach the list through the handler. The print button either prints at once or, when no link is
 * up, creates the BluetoothSPP service and asks the user to pick a bonded device. The connection
 * listener flips the shared connected flag, which every text and alignment write checks.
 * printRecords then runs one of three slip layouts on a worker thread, and all of them read the
 * same records list the adapter shows.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.TimePickerView;
import unnamed.ToastUtil;

public class PrintActivity extends BaseActivity {

    /**
     * Taken from BluetoothAdapter.getDefaultAdapter in onCreate and used only to list bonded
     * devices; the link itself is driven through printService.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Shared by the list adapter, the handler, the delete action and the print layouts. The
     * handler and delete action clear and refill it in place, while onCreate replaces the
     * reference before the adapter is built.
     */
    List<WeightRecord> records = new ArrayList<>();
    BaseAdapter        adapter = null;
    TimePickerView timePicker;
    TextView       startTimeView;
    TextView       endTimeView;

    /**
     * Tells the shared time picker which label to fill: 1 for the start time, 2 for the end time.
     * The initial -1 makes a selection change nothing.
     */
    Integer pickerTarget = -1;
    Context context;
    Button  searchButton;
    EditText nameInput;
    EditText numberInput;
    ListView listView;

    LayoutInflater inflater;
    QMUITopBar topBar;

    /**
     * Matched against the code returned in onRequestPermissionsResult, so results for other
     * requests are ignored.
     */
    int     requestCode             = 100;
    private boolean storagePermissionGranted = false;

    /**
     * Stays null until showPairedDevices runs initPrintService, so onPause and every send path
     * depend on that call having happened.
     */
    BluetoothSPP printService   = null;
    private Object   lock           = new Object();
    /**
     * Set true only by onDeviceConnected and false by the disconnect and failure callbacks. It is
     * read from the print worker thread through isConnected.
     */
    private boolean  connected      = false;
    private BluetoothDevice selectedDevice;
    /**
     * Index into bondedDevices of the device being connected; connectDevice does nothing while it
     * is negative, and a failed connection resets it to -1.
     */
    private int  connectingIndex    = -1;
    private boolean writeSucceeded  = false;
    /**
     * Snapshot of the adapter's bonded set, taken each time the chooser opens, so a chosen index
     * maps to the same device shown in the dialog.
     */
    List<BluetoothDevice> bondedDevices;


    /**
     * Fixed command byte sequences addressed by position. In this class only entries 14 and 15 are
     * sent, through alignLeft and alignCenter, so reordering the table changes those two calls.
     */
    public static final byte[][] printCommands = {
            { 0x1b, '@' },// 初始化打印机 0
            { 0x1b, 'M', 0x00 },// 显示(12*24点阵) 1
            { 0x1b, 'M', 0x01 }, // 显示(9*17点阵) 2
            { 0x1d, '!', 0x00 }, // 标准大小 3
            { 0x1d, '!', 0x02 }, // 高度三倍 4
            { 0x1d, '!', 0x01 | 0x10 }, // 宽，高加倍 5
            { 0x1b, 'E', 0x00 }, // 取消加粗模式 6
            { 0x1b, 'E', 0x01 }, // 选择加粗模式 7
            { 0x1b, '{', 0 },// 禁止打印反显 8
            { 0x1b, '{', 1 },// 允许打印反显 9
            { 0x1d, 'B', 0 }, // 打印反白 - 取消 10
            { 0x1d, 'B', 1 }, //打印反白 - 选择 11
            { 0x1b, 'V', 0 }, // 12
            { 0x1b, 'V', 1 }, // 13
            { 0x1b, 'a', 0x30 }, // 文本左对齐 14
            { 0x1b, 'a', 0x31 }, //文本居中对齐 15
            { 0x1b, 'a', 0x32 }, // 文本右对齐 16
            {   0}, 	//空 17
            {  13, 10 },    //回车，换行 18
            {  12 }, 	//换页 19
            {  27, 87},// 印刷区域宽度 20
    };

    /**
     * Created on the thread that builds the activity, so messages sent here run on the main
     * thread, where notifying the adapter is allowed.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // What 0 carries a non-empty search result: the list contents are replaced rather
                // than appended, and the adapter is told to redraw.
                case 0:
                    records.clear();
                    List<WeightRecord> result = (List<WeightRecord>) msg.obj;
                    records.addAll(result);
                    adapter.notifyDataSetChanged();
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        context = this;
        inflater = LayoutInflater.from(this);

        topBar = findViewById(R.id.topbar);
        topBar.setTitle(R.string.da_yin);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrintActivity.this.finish();
            }
        });

        startTimeView = findViewById(R.id.tvSt);
        endTimeView = findViewById(R.id.tvEt);
        searchButton = findViewById(R.id.btnSearch);
        nameInput = findViewById(R.id.etHName);
        numberInput = findViewById(R.id.etHNo);
        listView = findViewById(R.id.listView);

        initTimePicker();

        // Seeds the picker with the time already in the label, or with now when the label cannot
        // be parsed, and marks the start label as the one to update.
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                Date date = parseDateTime(startTimeView.getText().toString());
                if (date != null) {
                    cal.setTime(date);
                }
                timePicker.setDate(cal);
                pickerTarget = 1;
                timePicker.show();

            }
        });

        // Same flow as the start label, but with target 2 so the chosen time goes to the end
        // label.
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                Date date = parseDateTime(endTimeView.getText().toString());
                if (date != null) {
                    cal.setTime(date);
                }
                timePicker.setDate(cal);
                pickerTarget = 2;
                timePicker.show();
            }
        });

        // Each unparsable time becomes a null bound, which is passed to DbUtils.queryWeights as a
        // null epoch value.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString();
                String hno = numberInput.getText().toString();
                Date startTime = parseDateTime(startTimeView.getText().toString());
                Date endTime = parseDateTime(endTimeView.getText().toString());
                List<WeightRecord> result = DbUtils.queryWeights(context, name, hno, startTime != null ? startTime.getTime(): null, endTime != null ? endTime.getTime() : null);
                // An empty result leaves the current list as it is and only shows a toast, so the
                // previous rows stay visible.
                if (result.size() > 0) {
                    handler.obtainMessage(0, result).sendToTarget();
                }
                else {
                    ToastUtil.makeToast(getApplicationContext(),getString(R.string.gai_tiao_jian_xia_mei_you_shu_ju), Toast.LENGTH_SHORT).show();

                }
            }
        });

        findViewById(R.id.btnPrint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing needs an open link. Otherwise the first press only opens the device
                // chooser, and the user must press again after the connection callback arrives.
                if (isConnected()) {
                    printRecords();
                }
                else {
                    showPairedDevices();
                }
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 请求授权给App
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // 已经授权
            storagePermissionGranted = true ;
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Loaded before the adapter is created, so the first draw already shows every stored
        // record.
        records = DbUtils.loadWeights(this);

        //初始化listview
        adapter = new MyListViewBase();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dropping the link here means a print started before leaving the screen can lose its
        // connection. Nothing reconnects on resume.
        super.onPause();
        // 打印服务只在选择设备时才创建
        if (printService != null) {
            printService.disconnect();
        }
    }

    /**
     * Builds a new BluetoothSPP on each call, then lists bonded devices as name:address. When the
     * radio is missing or switched off, an error dialog is shown instead.
     */
    public void showPairedDevices(){
        initPrintService();
        if (printService.isBluetoothAvailable()) {
            if (printService.isBluetoothEnabled()) {
                bondedDevices = new ArrayList<>(bluetoothAdapter.getBondedDevices());
                List<String> nameList = new ArrayList<>();
                for (BluetoothDevice device : bondedDevices) {
                    nameList.add(device.getName() + ":" + device.getAddress());
                }
                if (nameList.size() > 0) {
                    new QMUIDialog.CheckableDialogBuilder(this)
                            .setTitle(R.string.xuan_ze_pei_dui_bt)
                            .setCheckedIndex(1)
                            .addItems(nameList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When the service already reports a connection, the chooser
                                    // only shows a success tip for 1000 ms. It does not switch to
                                    // the newly chosen device.
                                    int state = printService.getServiceState();
                                    Log.d("PrintActivity", "state:" + state);
                                    // 3: 已连接
                                    if (state == 3) {
                                        showLoading(R.string.lian_jie_cheng_gong);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissLoading();
                                            }
                                        }, 1000);

                                    }
                                    else {
                                        showLoading(R.string.connecting);
                                        // Stored before connectDevice runs because that method
                                        // refuses to act while the index is negative.
                                        connectingIndex = which;
                                        connectDevice(which);
                                    }

                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    new QMUIDialog.MessageDialogBuilder(this)
                            .setTitle(R.string.msg_title)
                            .setMessage(R.string.not_pair_hint)
                            .addAction(R.string.confirm, new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
            else {
                showErrorDialog(R.string.lan_ya_wei_kai_qi);
            }
        } else {
            showErrorDialog(R.string.lan_ya_wei_kai_qi);
        }
    }

    /**
     * Restarts the service and connects to the address of bondedDevices at index. The result
     * arrives later through the connection listener set up in initPrintService.
     */
    private void connectDevice(int index){
        if (connectingIndex >= 0) {
            printService.setupService();
            printService.startService(false);
            selectedDevice = bondedDevices.get(index);
            printService.connect(selectedDevice.getAddress());
        }
    }

    /**
     * Blocks the calling thread, so it is only called from the print worker thread, where sleeping
     * does not freeze the screen.
     */
    private void delay(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout 0: one title, the date, the first record's item number and name, then one line per
     * record with its index, time and weight, and a total at the end.
     */
    private void printSummary(){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        alignCenter();
        setPrintAreaWidth(2);
        printText("称重单\n");
        setPrintAreaWidth(1);
        alignLeft();
        printText("-------------------------------\n");
        printText("日期    " + DateFormatUtil.formatDate(new Date(), "yyyy-MM-dd") + "\n");
        // The header shows the item number and name of the first record for the whole slip. An
        // empty list leaves this line out.
        if (!records.isEmpty()) {
            WeightRecord  rec = records.get(0);
            printText("货号：" + rec.getHno() + "   " + "名称：" + rec.getName() + "\n");
        }
        printText("-------------------------------\n");
        printText("序号     时间     重量KG\n");
        delay(100);
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < records.size(); i++) {
            WeightRecord rect = records.get(i);
            // Takes characters 11 through 15 of the stored date string, which for a value laid out
            // as yyyy-MM-dd HH:mm:ss is the HH:mm part. A string shorter than 16 characters throws
            // and stops the worker thread.
            String time = rect.getDate().substring(11, 16);
            String weight = rect.getWeight();
            // Adding through BigDecimal.valueOf keeps each weight's decimal text, so weights 1.2
            // and 3.4 sum to 4.6. A weight that is not a number throws NumberFormatException.
            total = total.add(BigDecimal.valueOf(Double.valueOf(weight)));
            printText(i + "      " + time + "    " + weight + "\n");
            // Pauses after rows 0, 10, 20 and so on, so a long list reaches the link in bursts
            // rather than all at once.
            if (i % 10 == 0) {
                delay(100);
            }
        }
        printText("-------------------------------\n");
        printText("累计 ：" + total + "kg\n");

    }

    /**
     * Layout 1: one block per record with item number, index, name, date, time, gross, tare and
     * net weight, each block ended by a rule line.
     */
    private void printDetailed(){
        alignCenter();
        setPrintAreaWidth(2);
        printText("称重单\n");
        setPrintAreaWidth(1);
        alignLeft();
        printText("-------------------------------\n");
        for (int i = 0; i < records.size(); i++){
            WeightRecord rect = records.get(i);
            String hno = rect.getHno();
            String name = rect.getName();
            // Splits the stored date string at fixed offsets: the first 10 characters as the date
            // and everything from character 11 as the time.
            String date = rect.getDate().substring(0, 10);
            String time = rect.getDate().substring(11);
            String mz = rect.getWeight();
            String pz = rect.getTareWeight();
            BigDecimal mzb = BigDecimal.valueOf(Double.valueOf(mz));
            BigDecimal pzb = BigDecimal.valueOf(Double.valueOf(pz));
            // Net weight is gross minus tare in BigDecimal, so gross 12.5 and tare 0.3 print as
            // 12.2. A tare above the gross prints a negative net.
            BigDecimal jz = mzb.subtract(pzb);
            printText("编号：" + hno + "  " + "序号：" + i +"\n");
            printText("名称：" + name + "\n");
            printText("日期：" + date + "\n");
            printText("时间：" + time + "\n");
            printText("毛重：" + mzb + "\n");
            printText("皮重：" + pzb + "\n");
            printText("净重：" + jz + "\n");
            printText("-------------------------------\n");
            if (i % 10 == 0) {
                delay(100);
            }
        }
    }

    /**
     * Layout 2: the same blocks as layout 1, but each record's date and time lines are printed
     * only when their preference allows.
     */
    private void printDetailedConfigurable(){
        alignCenter();
        setPrintAreaWidth(2);
        printText("称重单\n");
        setPrintAreaWidth(1);
        alignLeft();
        printText("-------------------------------\n");
        for (int i = 0; i < records.size(); i++){
            WeightRecord rect = records.get(i);
            String hno = rect.getHno();
            String name = rect.getName();
            String date = rect.getDate().substring(0, 10);
            String time = rect.getDate().substring(11);
            String mz = rect.getWeight();
            String pz = rect.getTareWeight();
            BigDecimal mzb = BigDecimal.valueOf(Double.valueOf(mz));
            BigDecimal pzb = BigDecimal.valueOf(Double.valueOf(pz));
            BigDecimal jz = mzb.subtract(pzb);
            printText("编号：" + hno + "  " + "序号：" + i +"\n");
            printText("名称：" + name + "\n");
            if (isDayShown()) {
                printText("日期：" + date + "\n");
            }
            if (isTimeShown()) {
                printText("时间：" + time + "\n");
            }

            printText("毛重：" + mzb + "\n");
            printText("皮重：" + pzb + "\n");
            printText("净重：" + jz + "\n");
            printText("-------------------------------\n");
            if (i % 10 == 0) {
                delay(100);
            }
        }
    }

    /**
     * A stored index of 0, or no stored value, shows the date line. Any other value hides it.
     */
    private boolean isDayShown() {
        return PrefsUtils.getInt("PREF_KEY_PRINT_FORMAT_ZDY_DAY_INDEX", 0) == 0;
    }

    /**
     * Works like isDayShown with a separate preference key for the time line.
     */
    private boolean isTimeShown() {
        return PrefsUtils.getInt("PREF_KEY_PRINT_FORMAT_ZDY_TIME_INDEX", 0) == 0;
    }

    private void printRecords(){
        // All writes and pauses run on a thread of their own, so the loading dialog shows. It is
        // dismissed on the main thread after the last write call returns.
        showLoading(R.string.print_loading);

        // Read on the main thread and copied into a final local so the worker can use it. Values
        // other than 0, 1 or 2 print nothing and only close the loading dialog.
        final int format = PrefsUtils.getInt("PREF_KEY_PRINT_FORMAT_INDEX", 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (format == 0) {
                    printSummary();
                }
                else if (format == 1) {
                    printDetailed();
                }
                else if (format == 2) {
                    printDetailedConfigurable();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                });
            }
        }).start();
    }

    /**
     * Reflects the latest connection callback, not a live query of the service.
     */
    private boolean isConnected() {
        return connected;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    /**
     * Only the storage request is handled. A denial closes the activity, so the screen never runs
     * without that permission.
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == this.requestCode){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storagePermissionGranted = true;
            }
            else {
                finish();
            }

        }
    }

    /**
     * Adapter over the shared records list that uses the record id as the row id and reuses row
     * views through a holder stored in each view's tag.
     */
    class MyListViewBase extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            return records.get(i);
        }

        @Override
        public long getItemId(int i) {
            return records.get(i).getId();
        }
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ItemViewHolder mHolder = null;
            Log.v("MyListViewBase", "getView " + i + " " + view);
            final WeightRecord record = records.get(i);
            // A new row inflates the layout and stores its child views in the holder. A recycled
            // row takes the holder from its tag, and both paths then fill in the current record's
            // fields.
            if (view == null) {
                //通过LayoutInflater将xml中定义的视图实体,转换为View对象
                view = inflater.inflate(R.layout.list_item, null);
                mHolder = new ItemViewHolder();
                //获取各个子控件对象
                mHolder.dateView = view.findViewById(R.id.tvDt);
                mHolder.nameView = view.findViewById(R.id.tvHName);
                mHolder.hnoView = view.findViewById(R.id.tvHNo);
                mHolder.weightView = view.findViewById(R.id.tvWeight);
                mHolder.deleteButton = view.findViewById(R.id.btnDel);
                view.setTag(mHolder);

                mHolder.weightView.setText(record.getWeight() + " " + record.getUnit());
                mHolder.nameView.setText(record.getName());
                mHolder.hnoView.setText(record.getHno());
                mHolder.dateView.setText(record.getDate());
            } else {
                mHolder = (ItemViewHolder) view.getTag();
                mHolder.weightView.setText(record.getWeight() + " " + record.getUnit());
                mHolder.nameView.setText(record.getName());
                mHolder.hnoView.setText(record.getHno());
                mHolder.dateView.setText(record.getDate());
            }

            // The listener is set again on every bind so the button acts on the record now shown
            // in the row, not the one the view first held.
            mHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new QMUIDialog.MessageDialogBuilder(context)
                            .setTitle(R.string.msg_title)
                            .setMessage(R.string.que_ding_shan_qu)
                            .addAction(R.string.cancel, new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                }
                            })
                            .addAction(0, R.string.del, 2, new QMUIDialogAction.ActionListener() {
                                @Override
                                public void onClick(QMUIDialog dialog, int index) {
                                    dialog.dismiss();
                                    Log.v("MyListViewBase", "你点击了按钮");

                                    // After deleting, the list is reloaded with every stored
                                    // record, not the last search result, so an active filter is
                                    // dropped.
                                    DbUtils.deleteWeight(record.getId(), getApplicationContext());
                                    records.clear();
                                    List<WeightRecord> result = DbUtils.loadWeights(getApplicationContext());
                                    records.addAll(result);
                                    adapter.notifyDataSetChanged(); // 发生改变，然后再次调用getView
                                }
                            })
                            .show();

                }
            });

            return view;
        }
    }



    /**
     * Builds the single picker shared by both time labels. The callback uses pickerTarget to
     * choose the label and writes it in yyyy-MM-dd HH:mm form, which parseDateTime reads back.
     */
    private void initTimePicker(){
        final Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // Calendar months are zero-based, so 0 and 11 here are the first and last month of the
        // picker's allowed range.
        startDate.set(2013,0,1);
        endDate.set(2020,11,31);

        timePicker = new TimePickerView.Builder(context, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                if (pickerTarget == 1) {
                    startTimeView.setText(formatDateTime(date));
                }
                if (pickerTarget == 2) {
                    endTimeView.setText(formatDateTime(date));
                }
            }
        })
                //年月日时分秒 的显示与否
                .setType(new boolean[]{true, true, true, true, true, false})
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.confirm))
                .setContentSize(18)
                .setTitleSize(20)
                .setTitleText(getString(R.string.title_xuan_ze))
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setDate(selectedDate)
                .setLabel(getString(R.string.nian), getString(R.string.yue), getString(R.string.ri), getString(R.string.shi), getString(R.string.feng), getString(R.string.miao))
                .isCenterLabel(false)
                .isDialog(true)
                .build();

    }

    private String formatDateTime(Date date){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return df.format(date);
    }

    /**
     * Returns null instead of throwing when the text does not match yyyy-MM-dd HH:mm. Callers
     * treat null as no bound or as now.
     */
    private Date parseDateTime(String dateTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateTime);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return date;

    }

    /**
     * Creates the SPP service and registers the callbacks that keep the connected flag,
     * connectingIndex and the loading dialog in step with the link.
     */
    private void initPrintService() {
        printService = new BluetoothSPP(this);

        printService.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data, String message) {
            }
        });

        printService.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String name, String address) {
                // Arrives after connectDevice: it closes the connecting tip and opens the way for
                // printRecords on the next print press.
                Log.d("PrintActivity", "onDeviceConnected");
                ToastUtil.makeToast(getApplicationContext(), context.getString(R.string.lian_jie_cheng_gong), Toast.LENGTH_SHORT, true).show();
                dismissLoading();
                connected = true;
            }

            @Override
            public void onDeviceDisconnected() {
                Log.d("PrintActivity", "onDeviceDisconnected");
                ToastUtil.makeErrorToast(getApplicationContext(), getString(R.string.duan_kai_lian_jie), Toast.LENGTH_SHORT, true).show();
                clearConnectionState();
                connected = false;
            }

            @Override
            public void onDeviceConnectionFailed() {
                Log.d("PrintActivity", "onDeviceConnectionFailed");
                ToastUtil.makeErrorToast(getApplicationContext(), context.getString(R.string.lian_jie_shi_bai), Toast.LENGTH_SHORT, true).show();
                dismissLoading();
                // Clearing the index makes a later connectDevice call do nothing until the chooser
                // sets a new index.
                connectingIndex = -1;
                connected = false;

            }
        });

        printService.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            @Override
            public void onServiceStateChanged(int state) {
                // State numbers are only logged here. The chooser in showPairedDevices reads
                // getServiceState separately and compares it with 3.
                if (state == 3) {
                    Log.d("PrintActivity", "STATE_CONNECTED");
                } else if (state == 2) {
                    Log.d("PrintActivity", "STATE_CONNECTING");
                } else if (state == 1) {
                    Log.d("PrintActivity", "STATE_LISTEN");
                } else if (state == 0) {
                    Log.d("PrintActivity", "STATE_NONE");
                }
            }
        });

        printService.setOnDataSentListener(new BluetoothSPP.OnDataSentListener() {
            @Override
            public void onDataSent(int written) {
                Log.e("PrintActivity","write success:" + written);
                if ( written == 0) {
                    writeSucceeded = true;
                }
            }
        });
        printService.setupService();

    }

    QMUITipDialog loadingDialog;
    /**
     * Each call creates a new dialog and replaces the field, so dismissLoading closes only the
     * most recent one.
     */
    private void showLoading(int msg) {
        loadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(1)
                .setTipWord(getResources().getString(msg))
                .create();
        loadingDialog.show();
    }

    private void showErrorDialog(int msg){
        new QMUIDialog.MessageDialogBuilder(this)
                .setTitle(R.string.msg_title)
                .setMessage(msg)
                .addAction(R.string.confirm, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Safe to call before any dialog exists and when the current one is already closed, which lets
     * both connection callbacks and the print thread call it.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Sends three bytes built from w straight to the service without checking the connected flag,
     * so printService must already exist.
     */
    public void setPrintAreaWidth(int w) {
        byte[] cmds = { 0x1b, 'W', (byte)w };
        printService.send(cmds);
    }

    /**
     * Skips the send when no link is up, so a layout started while disconnected sends nothing for
     * alignment.
     */
    public void alignLeft() {
        if(isConnected()==false)return ;
        printService.send(printCommands[14]);
    }

    public void alignCenter() {
        if(isConnected()==false)return ;
        printService.send(printCommands[15]);
    }

    /**
     * Runs on the print worker thread, so the disconnected warning is posted to the main thread.
     * Text is encoded as GB2312 so Chinese characters reach the printer in that charset, with the
     * platform default as fallback, and an empty string sends nothing.
     */
    private void printText(String s) {
        if(isConnected()==false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PrintActivity.this,"蓝牙没有连接",Toast.LENGTH_SHORT).show();
                }
            });
            return ;
        }
        if(s.length()>0) {
            byte[] bs;
            try {
                bs = s.getBytes("GB2312");
            } catch (UnsupportedEncodingException e) {
                bs = s.getBytes();
            }
            printService.send(bs);
        }
    }

    private void clearConnectionState() {

    }


}
