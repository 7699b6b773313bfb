/*
 * Lets the user filter stored weight records by name, number and a start and end time, writes the
 * matching rows to an .xls workbook with jxl, logs each export in the database and lists past
 * exports with share and delete actions. Both time fields share one TimePickerView, and pickTarget
 * tells its selection callback which field to fill. The export click parses the fields, queries
 * DbUtils, calls writeExcel, inserts an ExportFile row, then reloadRecords refreshes the records
 * list that the adapter reads. Export and share both build the path from FileUtils.getRootPath()
 * plus "/_MyApp/", so stored file names are relative to that directory.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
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

import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.talrovik.lthydzcsc.scalebluetoothES.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Cell;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import unnamed.ExportFile;
import unnamed.FileUtils;
import unnamed.TimePickerView;
import unnamed.ToastUtil;

public class ExportActivity extends BaseActivity {
    TextView startTimeView;
    TextView endTimeView;
    EditText nameInput;
    EditText numberInput;
    Button exportButton;

    TimePickerView timePicker;
    Context context;
    QMUITopBar topBar;
    ListView listView;
    LayoutInflater inflater;

    /**
     * Stays -1 until a time field is tapped; 1 means the start field and 2 the end field, and the
     * picker callback in initDatePicker reads it.
     */
    Integer pickTarget = -1;
    int permissionRequestCode = 100;
    /**
     * Rows of the history list; loaded in onCreate, then refreshed with clear and addAll after
     * each export or delete.
     */
    List<ExportFile> records = new ArrayList<ExportFile>();
    BaseAdapter adapter = null;
    private boolean storagePermissionGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        context = this;
        inflater = LayoutInflater.from(context);
        topBar = findViewById(R.id.topbar);
        topBar.setTitle(R.string.dao_chu);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        startTimeView = findViewById(R.id.tvSt);
        endTimeView = findViewById(R.id.tvEt);
        exportButton = findViewById(R.id.btnExport);
        nameInput = findViewById(R.id.etHName);
        numberInput = findViewById(R.id.etHNo);
        listView = findViewById(R.id.listView);
        // The picker builder takes context, so this runs after context is set at the top of
        // onCreate.
        initDatePicker();

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker at the time already shown in the field, or at the current time
                // when the text is empty or not in yyyy-MM-dd HH:mm form, because parseDate then
                // returns null.
                Calendar instance = Calendar.getInstance();
                Date startTime = parseDate(startTimeView.getText().toString());
                if(startTime!=null){
                    instance.setTime(startTime);
                }
                timePicker.setDate(instance);
                // The target is set before show so onTimeSelect writes into the start field.
                pickTarget = 1;
                timePicker.show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar instance = Calendar.getInstance();
                Date startTime = parseDate(endTimeView.getText().toString());
                if(startTime!=null){
                    instance.setTime(startTime);
                }
                timePicker.setDate(instance);
                // Same as the start field, but the selection goes to the end field.
                pickTarget = 2;
                timePicker.show();
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String hname = nameInput.getText().toString();
                String hno = numberInput.getText().toString();
                String start = startTimeView.getText().toString();
                String end = endTimeView.getText().toString();
                // Empty or unparsable fields give null dates, which reach queryWeights as null
                // bounds.
                Date startDate = parseDate(startTimeView.getText().toString());
                Date endDate = parseDate(endTimeView.getText().toString());
                Long startTime = null;
                if (startDate != null) {
                    startTime = startDate.getTime();
                }
                Long endTime = null;
                if (endDate != null) {
                    endTime = endDate.getTime();
                }
                List<WeightRecord> weights = DbUtils.queryWeights(context, hname, hno, startTime, endTime);
                // An empty result shows an error toast and creates no file.
                if (weights.size() > 0) {
                    Long curTime = new Date().getTime();
                    String file = FileUtils.getRootPath() + "/_MyApp/";
                    File parent = new File(file);
                    if (!parent.exists()) {
                        // mkdir creates only the last directory level.
                        parent.mkdir();
                    }
                    String now = DateFormatUtil.formatDate(new Date(), "yyyyMMddHHmmss");
                    // The name joins five parts with underscores: name, number, start, end and
                    // export time, each missing filter replaced by its string resource. Times use
                    // yyyyMMddHHmmss, so a start picked to the minute gains 00 seconds and becomes
                    // 14 digits.
                    String fileName = "";
                    if (StringHelper.isEmpty(hname)) {
                        fileName += getString(R.string.wei_xuan_huo_wu_ming_chen);
                    } else {
                        fileName += hname;
                    }
                    fileName += "_";
                    if (StringHelper.isEmpty(hno)) {
                        fileName += getString(R.string.wei_xuan_bian_hao);
                    } else {
                        fileName += hno;
                    }
                    fileName += "_";
                    // startTime is null exactly when startDate is null, so either test selects the
                    // same branch.
                    if (startTime == null) {
                        fileName += getString(R.string.mei_you_kai_shi_shi_jian);
                    } else {
                        fileName += DateFormatUtil.formatDate(startDate, "yyyyMMddHHmmss");
                    }
                    fileName += "_";
                    if (endTime == null) {
                        fileName += getString(R.string.mei_you_jie_shu_shi_jian);
                    } else {
                        fileName += DateFormatUtil.formatDate(endDate, "yyyyMMddHHmmss");
                    }
                    fileName += "_";
                    fileName += now + ".xls";
                    try {
                        String filePath = file + fileName;
                        // The file is written before the database insert, so a failed write leaves
                        // no ExportFile row behind.
                        writeExcel(filePath, weights);
                        ExportFile model = new ExportFile();
                        // The raw field texts are stored, not the parsed dates, so the list shows
                        // them exactly as the fields displayed them.
                        model.setStartTime(start);
                        model.setEndTime(end);
                        model.setHno(hno);
                        model.setName(hname);
                        // Only the bare file name is stored; the share action rebuilds the full
                        // path from the same root directory.
                        model.setFileName(fileName);
                        DbUtils.insertExportFile(model, context);

                        ToastUtil.success(getApplicationContext(),getString(R.string.save_success)+","+fileName,Toast.LENGTH_SHORT).show();
                        reloadRecords();
                    } catch (Exception e) {
                        Log.e("", "", e);
                        ToastUtil.error(getApplicationContext(),e.getMessage()+","+fileName,Toast.LENGTH_LONG).show();
                    }
                } else {
                    ToastUtil.error(getApplicationContext(),getString(R.string.gai_tiao_jian_xia_mei_you_shu_ju_ke_dao_chu),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Asks for storage write access on create; a denial closes the activity in
        // handlePermissionResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
        } else {
            storagePermissionGranted = true;
        }

        records = DbUtils.loadExportFiles(this);
        int size = records.size();
        // Adapter over the records field; item ids are the ExportFile database ids.
        adapter = new BaseAdapter() {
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
            public View getView(int i, View view, ViewGroup viewGroup) {
                Log.v("MyListViewBase", "getView " + i + " " + view);
                ExportFile value = records.get(i);
                final ViewHolder cache;
                // New rows inflate export_list_item and keep their child views in a ViewHolder set
                // as the tag; recycled rows take the holder back from the tag. Both branches set
                // all five texts because a recycled row still shows the previous item.
                if (view == null) {
                    view = inflater.inflate(R.layout.export_list_item, null);
                    cache = new ViewHolder();
                    cache.endTimeView = view.findViewById(R.id.tvEt);
                    cache.nameView = view.findViewById(R.id.tvHName);
                    cache.hnoView = view.findViewById(R.id.tvHNo);
                    cache.startTimeView = view.findViewById(R.id.tvSt);
                    cache.fileNameView = view.findViewById(R.id.tvFileName);
                    cache.shareButton = view.findViewById(R.id.btnShare);
                    cache.deleteButton = view.findViewById(R.id.btnDel);

                    view.setTag(cache);

                    cache.endTimeView.setText(value.getEndTime());
                    cache.nameView.setText(value.getName());
                    cache.hnoView.setText(value.getHno());
                    cache.startTimeView.setText(value.getStartTime());
                    cache.fileNameView.setText(value.getFileName());
                } else {
                    cache = (ViewHolder) view.getTag();

                    cache.endTimeView.setText(value.getEndTime());
                    cache.nameView.setText(value.getName());
                    cache.hnoView.setText(value.getHno());
                    cache.startTimeView.setText(value.getStartTime());
                    cache.fileNameView.setText(value.getFileName());
                }
                // Listeners are set on every bind, not only after inflation, so a recycled row's
                // buttons act on the current value and not the item it first showed.
                cache.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion waits for confirmation; the cancel action only dismisses the
                        // dialog.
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
                                        // Deletes the row by id and reloads the whole list from
                                        // the database, the same steps as reloadRecords.
                                        DbUtils.deleteExportFile(value.getId(), getApplicationContext());
                                        records.clear();
                                        List<ExportFile> allExportFiles = DbUtils.loadExportFiles(getApplicationContext());
                                        records.addAll(allExportFiles);
                                        adapter.notifyDataSetChanged();
                                    }
                                })
                                .show();
                    }
                });
                cache.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any exception from shareFile, such as from FileProvider, is shown as a
                        // toast with the full path.
                        String file = FileUtils.getRootPath() + "/_MyApp/";
                        String filePath = file + value.getFileName();
                        try{
                            shareFile(context, filePath);
                        }catch (Exception e){
                            ToastUtil.error(getApplicationContext(),e.getMessage()+"|"+filePath,Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return view;
            }
        };

        listView.setAdapter(adapter);
    }

    /**
     * Refreshes the list in place from the database and notifies the adapter; called after a
     * successful export.
     */
    private void reloadRecords() {
        records.clear();
        List<ExportFile> allExportFiles = DbUtils.loadExportFiles(getApplicationContext());
        records.addAll(allExportFiles);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shares the file through a content URI from the FileProvider registered under the package
     * name plus ".provider". Nothing happens when the file is missing or when no activity handles
     * ACTION_SEND for the type. Resolved activities are scanned for packages containing a
     * hard-coded package name; if any match, the chooser opens with shareIntent limited to that
     * package, otherwise an error toast is shown.
     */
    public static void shareFile(Context context, String filePath) {
        File fileNew = new File(filePath);
        if(fileNew.exists()){
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    fileNew);
            String type = getMimeType(filePath);
            //分享文件到微信

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // FLAG_ACTIVITY_NEW_TASK is needed because this static method may get a context that
            // is not an Activity.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the receiving app open the content URI without storage
            // permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType(getMimeType(filePath));
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                List<android.content.Intent> targetedShareIntents = new ArrayList<Intent>();
                for (ResolveInfo info : resInfo) {
                    ActivityInfo activityInfo = info.activityInfo;
                    if (activityInfo.packageName.contains("com.tencent.mm")) {
                        Intent targetedShare = new Intent(Intent.ACTION_SEND);
                        targetedShare.setPackage(activityInfo.packageName);
                        targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setType(getMimeType(filePath));
                        targetedShare.setClassName(activityInfo.packageName, activityInfo.name);
                        targetedShareIntents.add(targetedShare);
                    }
                }

                if (targetedShareIntents.size() > 0) {
                    shareIntent.setPackage("com.tencent.mm");
                    context.startActivity(Intent.createChooser(shareIntent, "微信文件分享"));
                } else {
                    ToastUtil.error(context, "请确认是否安装了微信.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    /**
     * 音频/视频打开方式
     */
    public static String getMimeType(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String type = "*/*";
        if (path == null) {
            return type;
        }

        try {
            retriever.setDataSource(path);
            type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (IllegalStateException e) {
            return "*/*";
        } catch (IllegalArgumentException e) {
            return "*/*";
        } catch (RuntimeException e) {
            return "*/*";
        } finally {
            // release runs on every path, including the early returns in the catch blocks.
            try {
                retriever.release();
            } catch (IOException e) {
                // already released
            }
        }

        return type;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    /**
     * Only the request code used in onCreate is handled: a grant sets the flag, anything else
     * closes the activity.
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                storagePermissionGranted = true;
            } else {
                finish();
            }
        }
    }

    /**
     * Writes one sheet: row 0 holds five header labels, rows 1 to n one record each, and row n+1
     * the weight total with AppPrefs.getUnitName() as unit. With two records, data fill rows 1 and
     * 2 and the total goes to row 3. Any exception reaches the caller after the finally block
     * closes the workbook.
     */
    private void writeExcel(String path, List<WeightRecord> records) throws Exception {
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(new java.io.FileOutputStream(path));
            WritableSheet sheet = workbook.createSheet("Sheet1", 0);

            String headerProductName = getString(R.string.huo_wu_ming_chen);
            String headerProductNo = getString(R.string.bian_hao);
            String headerDate = getString(R.string.ri_qi_shi_jian);
            String headerWeight = getString(R.string.zhong_liang);
            String headerUnit = getString(R.string.dan_wei);

            // One format is shared by headers and data cells alike; only the date column gets its
            // own.
            WritableCellFormat headerCellFormat = createHeaderStyle();

            sheet.addCell(new Label(0, 0, headerProductName, headerCellFormat));
            sheet.addCell(new Label(1, 0, headerProductNo, headerCellFormat));
            sheet.addCell(new Label(2, 0, headerDate, headerCellFormat));
            sheet.addCell(new Label(3, 0, headerWeight, headerCellFormat));
            sheet.addCell(new Label(4, 0, headerUnit, headerCellFormat));
            BigDecimal totalWeight = BigDecimal.ZERO;
            // With an empty list rowIndex stays 0 and the total would land in row 1; the caller
            // only calls this with at least one record.
            int rowIndex = 0;
            for (int i = 0; i < records.size(); i++) {
                WeightRecord record = records.get(i);
                // Record dates are text in yyyy-MM-dd HH:mm:ss and are parsed back so jxl writes a
                // real date cell.
                Date date = DateFormatUtil.parseDate(record.getDate(), "yyyy-MM-dd HH:mm:ss");
                // Weight is text; a non-numeric value throws NumberFormatException and aborts the
                // whole export.
                Double weightValue = Double.valueOf(record.getWeight());
                // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 plus 0.2
                // totals exactly 0.3 instead of 0.30000000000000004.
                totalWeight = totalWeight.add(BigDecimal.valueOf(weightValue));
                rowIndex = i + 1;

                sheet.addCell(new Label(0, rowIndex, record.getName(), headerCellFormat));
                sheet.addCell(new Label(1, rowIndex, record.getHno(), headerCellFormat));
                DateFormat f = new DateFormat("yyyy-MM-dd HH:mm:ss");
                sheet.addCell(new DateTime(2, rowIndex, date,
                        new WritableCellFormat(f)));
                sheet.addCell(new Number(3, rowIndex, weightValue, headerCellFormat));
                sheet.addCell(new Label(4, rowIndex, record.getUnit(), headerCellFormat));
            }

            rowIndex = rowIndex + 1;
            sheet.addCell(new Label(0, rowIndex, "总计", headerCellFormat));
            sheet.addCell(new Number(3, rowIndex, totalWeight.doubleValue(), headerCellFormat));
            sheet.addCell(new Label(4, rowIndex, AppPrefs.getUnitName(), headerCellFormat));

            // Runs after all cells are added because it measures their contents.
            autoFitColumns(sheet);

            // write must come before close for the content to reach the file.
            workbook.write();
        } catch (Exception e) {
            throw e;
        } finally {
            closeQuietly(workbook);
        }
    }

    /**
     * Sets each column's width to the longest trimmed cell text plus 2, counting each character in
     * the range U+4E00 to U+9FA5 twice. For example, a four-character Chinese label gives 4 + 2 +
     * 4 = 10. Widths are capped at 255.
     */
    private void autoFitColumns(WritableSheet sheet) {
        int columnCount = sheet.getColumns();
        for (int col = 0; col < columnCount; col++) {
            Cell[] column = sheet.getColumn(col);
            if (column.length == 0) continue;

            int maxLength = -1;
            for (Cell cell : column) {
                String value = cell.getContents().trim();
                int chineseCount = countChineseChars(value);
                int colWidth = value.length() + 2 + chineseCount; // 每个汉字加1
                if (colWidth > maxLength) {
                    maxLength = colWidth;
                }
            }

            if (maxLength != -1) {
                int adjustedWidth = (maxLength < 255) ? maxLength : 255; // 最大宽度限制为255
                sheet.setColumnView(col, adjustedWidth);
            }
        }
    }

    /**
     * Counts characters in the CJK range U+4E00 to U+9FA5, one match per character; returns 0 for
     * an empty string.
     */
    private int countChineseChars(String value) {
        // 正则表达式匹配汉字
        String regex = "[\u4e00-\u9fa5]"; // 匹配中文字符
        Pattern thaiChar = Pattern.compile(regex);
        Matcher match = thaiChar.matcher(value);
        int x = 0;

        while (match.find()) {
            x++;
        }


        return x;
    }

    /**
     * Every cell in the sheet except the date column uses this format, not only the header row, so
     * changing it changes the look of the whole table.
     */
    private WritableCellFormat createHeaderStyle() throws WriteException {
        // 定义字体
        WritableFont headerFont = createFont();
        WritableCellFormat headerCellFormat = new WritableCellFormat(headerFont);
        // 设置边框
        headerCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
        // 设置单元格的背景颜色
        headerCellFormat.setBackground(Colour.WHITE);
        // 设置单元格对齐方式
        headerCellFormat.setAlignment(Alignment.CENTRE);
        headerCellFormat.setWrap(false);
        return headerCellFormat;
    }


    private WritableFont createFont() {
        // Define the required font pattern
        return new WritableFont(WritableFont.ARIAL, 10);
    }

    /**
     * Close errors are ignored so they cannot replace an exception already thrown from the try
     * block in writeExcel.
     */
    private void closeQuietly(WritableWorkbook workbook) {
        if (workbook != null) {
            try {
                workbook.close();
            } catch (WriteException | IOException e) {
                // Ignore close error
            }
        }
    }


    /**
     * Builds the single picker shared by both time fields; it shows year through minute with
     * seconds hidden, matching the yyyy-MM-dd HH:mm pattern of formatDate and parseDate.
     */
    private void initDatePicker() {
        //时间选择器
        Calendar selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(2013, 0, 1);
        endDate.set(2020, 11, 31);
        timePicker = new TimePickerView.Builder(context, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                // pickTarget is set by the tapped field before show; while it is -1, a selection
                // changes nothing.
                if (pickTarget == 1) {
                    startTimeView.setText(formatDate(date));
                }
                if (pickTarget == 2) {
                    endTimeView.setText(formatDate(date));
                }
            }
        })
                //年月日时分秒 的显示与否
                .setType(new boolean[]{true, true, true, true, true, false})
                .setCancelText(getString(R.string.cancel))//取消按钮文字
                .setSubmitText(getString(R.string.confirm))//确认按钮文字
                .setContentSize(18)
                .setTitleSize(20)
                .setTitleText(getString(R.string.title_xuan_ze))//标题文字
                .setOutSideCancelable(false)
                .isCyclic(true)
                .setDate(selectedDate)
                .setLabel(getString(R.string.nian), getString(R.string.yue), getString(R.string.ri), getString(R.string.shi), getString(R.string.feng), getString(R.string.miao))
                .isCenterLabel(false)
                .isDialog(true)
                .build();
    }

    /**
     * Uses the same pattern as parseDate, so text written by the picker always parses back.
     */
    private String formatDate(Date date) {
        String pattern = "yyyy-MM-dd HH:mm";
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Returns null for empty or malformed text, which callers treat as no bound; the exception is
     * printed, not rethrown.
     */
    private Date parseDate(String dateStr) {
        String pattern = "yyyy-MM-dd HH:mm";
        Date dt = null;
        try {
            dt = new SimpleDateFormat(pattern).parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt;
    }
}
