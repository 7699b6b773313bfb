/*
 * Reads and writes two SQLite tables through DatabaseHelper: weight, which holds weight records,
 * and export_file_list, which holds exported-file entries. Each database method opens its own
 * database from a fresh helper and closes it before returning, so the methods share no state and
 * need no call order. Times are stored as epoch milliseconds. They are handed back as "yyyy-MM-dd
 * HH:mm:ss" text by formatDate, while inserts parse the records' time text with the
 * minute-precision pattern in parseDate. Weight queries map rows into WeightRecord objects, and
 * sumWeights totals the weight text for one name and number.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.ExportFile;

public class DbUtils {

    //查询所有导出的文件
    public static List<ExportFile> loadExportFiles(Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        // A null column list selects every column; rows come back newest id first.
        Cursor c = db.query("export_file_list", null, null, null, null, null, "id desc");
        List<ExportFile> list = new ArrayList<>();
        while (c.moveToNext()) {
            Integer id = c.getInt(c.getColumnIndex("id"));
            String hname = c.getString(c.getColumnIndex("hname"));
            String hno = c.getString(c.getColumnIndex("hno"));
            Long st = c.getLong(c.getColumnIndex("st"));
            Long et = c.getLong(c.getColumnIndex("et"));
            String filename = c.getString(c.getColumnIndex("filename"));


            ExportFile target = new ExportFile();
            target.setId(id);
            // A stored time of zero or less, such as the -1 that insertExportFile writes for a
            // missing or unparseable time, becomes the placeholder text instead of a formatted
            // date.
            if (et > 0) {
                Date tmpDate = new Date(et);
                target.setEndTime(formatDate(tmpDate));
            } else {
                target.setEndTime("未选择时间");
            }

            target.setFileName(filename);

            target.setName(hname);
            target.setHno(hno);

            // Same rule as the end time: -1 or 0 gives the placeholder.
            if (st > 0) {
                Date tmpDate = new Date(st);
                target.setStartTime(formatDate(tmpDate));
            } else {
                target.setStartTime("未选择时间");
            }
            list.add(target);
        }
        db.close();
        c.close();
        return list;
    }

    //删除导出的文件
    public static void deleteExportFile(int id, Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        // Deletes by primary id; an id with no row deletes nothing and prints 0.
        int line = db.delete("export_file_list", "id = ?", new String[]{Integer.toString(id)});
        System.out.println(line);//影响的行数
        db.close();
    }

    /**
     * Returns all weight rows, newest id first, with dt turned from epoch milliseconds back into
     * seconds-precision text.
     */
    public static List<WeightRecord> loadWeights(Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.query("weight", null, null, null, null, null, "id desc");
        List<WeightRecord> list = new ArrayList<>();
        while (c.moveToNext()) {
            Integer id = c.getInt(c.getColumnIndex("id"));
            String hname = c.getString(c.getColumnIndex("hname"));        //姓名
            String hno = c.getString(c.getColumnIndex("hno"));
            Long dt = c.getLong(c.getColumnIndex("dt"));                //日期
            String weight = c.getString(c.getColumnIndex("weight"));    //称重重量
            String dw = c.getString(c.getColumnIndex("dw"));            //称重单位
            String tareWeight = c.getString(c.getColumnIndex("tareWeight"));            //皮重

            WeightRecord weightRecord = new WeightRecord();
            weightRecord.setId(id);
            weightRecord.setWeight(weight);
            weightRecord.setHno(hno);
            weightRecord.setName(hname);

            Date tmpDate = new Date(dt);
            weightRecord.setDate(formatDate(tmpDate));
            weightRecord.setUnit(dw);
            weightRecord.setTareWeight(tareWeight);
            list.add(weightRecord);
        }
        db.close();
        c.close();
        return list;
    }

    public static List<WeightRecord> queryWeights(Context context, String hName, String hNo, Long st, Long et) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        List<String> arg = new ArrayList<>();
        // The constant 1=1 lets every optional filter below begin with AND, whether or not an
        // earlier one was added.
        String query = "select * from weight where 1=1 ";
        if (!StringHelper.isEmpty(hName)) {
            query += " AND hname = ? ";
            arg.add(hName);
        }

        if (!StringHelper.isEmpty(hNo)) {
            query += " AND hno = ? ";
            arg.add(hNo);
        }

        // st is inclusive and et exclusive, so the range is [st, et): a row whose dt equals st is
        // kept and one equal to et is left out. Both are epoch milliseconds bound as text.
        if (st != null) {
            query += " AND dt >= ? ";
            arg.add(String.valueOf(st));
        }

        if (et != null) {
            query += " AND dt < ? ";
            arg.add(String.valueOf(et));
        }

        // Arguments were added in the same order as their ? placeholders, which positional binding
        // needs. For example, only hNo and st set gives "AND hno = ? AND dt >= ?" with args [hNo,
        // st].
        Cursor c = db.rawQuery(query + " order by id desc", arg.toArray(new String[0]));


        List<WeightRecord> list = new ArrayList<>();
        while (c.moveToNext()) {
            Integer id = c.getInt(c.getColumnIndex("id"));
            String hname = c.getString(c.getColumnIndex("hname"));        //姓名
            String hno = c.getString(c.getColumnIndex("hno"));
            Long dt = c.getLong(c.getColumnIndex("dt"));                //日期
            String weight = c.getString(c.getColumnIndex("weight"));    //称重重量
            String dw = c.getString(c.getColumnIndex("dw"));            //称重单位
            String tareWeight = c.getString(c.getColumnIndex("tareWeight"));            //皮重

            WeightRecord weightRecord = new WeightRecord();
            weightRecord.setId(id);
            weightRecord.setWeight(weight);
            weightRecord.setHno(hno);
            weightRecord.setName(hname);

            Date tmpDate = new Date(dt);
            weightRecord.setDate(formatDate(tmpDate));
            weightRecord.setUnit(dw);
            weightRecord.setTareWeight(tareWeight);
            list.add(weightRecord);
        }
        db.close();
        c.close();
        return list;
    }

    public static long insertWeight(WeightRecord weightRecord, Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        // A null name or number is stored as empty text, which is what sumWeights matches when it
        // is called with an empty name or number.
        values.put("hname", weightRecord.getName() == null ? "" : weightRecord.getName());        //姓名
        values.put("hno", weightRecord.getHno() == null ? "" : weightRecord.getHno());
        // The record's date must parse with parseDate's "yyyy-MM-dd HH:mm" pattern, or parseDate
        // returns null and getTime throws. Text with seconds, as formatDate produces, still parses
        // because parse reads from the start and ignores trailing text, which drops the seconds.
        values.put("dt", parseDate(weightRecord.getDate()).getTime());                //日期
        values.put("weight", weightRecord.getWeight());    //称重重量
        values.put("dw", weightRecord.getUnit());            //称重单位

        values.put("tareWeight", weightRecord.getTareWeight());

        // insert returns the new row id, or -1 when SQLite reports an error.
        long result = db.insert("weight", null, values);
        db.close();
        return result;
    }


    public static long insertExportFile(ExportFile exportFile, Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("hname", exportFile.getName());        //姓名
        values.put("hno", exportFile.getHno());


        Date st = parseDate(exportFile.getStartTime());
        Date et = parseDate(exportFile.getEndTime());

        // A missing or unparseable time is stored as -1, which loadExportFiles turns back into
        // placeholder text.
        if (st == null) {
            values.put("st", -1);                //日期
        } else {
            values.put("st", st.getTime());                //日期
        }

        if (et == null) {
            values.put("et", -1);                //日期
        } else {
            values.put("et", et.getTime());                //日期
        }


        values.put("filename", exportFile.getFileName());


        long result = db.insert("export_file_list", null, values);
        db.close();
        return result;
    }

    /**
     * Returns null for null text. For text that does not start with the "yyyy-MM-dd HH:mm"
     * pattern, it prints the stack trace and also returns null. A new SimpleDateFormat is built on
     * each call.
     */
    private static Date parseDate(String st) {
        if (st != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                return sdf.parse(st);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Formats in the device default time zone, the same one parseDate uses, so a round trip keeps
     * the wall-clock minute.
     */
    private static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    //删除数据
    public static void deleteWeight(int id, Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        //影响的行数
        int line = db.delete("weight", "id = ?", new String[]{Integer.toString(id)});
        System.out.println(line);
        db.close();
    }

    //删除数据
    public static void deleteAllWeights(Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        //影响的行数
        int line = db.delete("weight", null, null);
        Log.d("DbUtils", "deleteAll : " + line);
        resetWeightSequence(context);
        db.close();
    }

    //重置数据序号
    public static void resetWeightSequence(Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        // With the weight row gone from sqlite_sequence, SQLite picks the next AUTOINCREMENT id
        // from the largest id still present. After deleteAllWeights has emptied the table, the
        // next insert gets id 1.
        db.execSQL("DELETE FROM sqlite_sequence WHERE name= 'weight'");
        db.close();
    }

    //获取最大的id值
    public static Integer getMaxWeightId(Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        // An aggregate max always yields exactly one row, so the loop body runs once.
        Cursor c = db.rawQuery("select max(id) as max_id from weight", null);
        Integer maxId = null;
        if (c.moveToFirst()) {
            do {
                maxId = c.getInt(0);
            } while (c.moveToNext());
        }
        db.close();
        c.close();

        return maxId;
    }

    public static Double sumWeights(Context context, String hname, String hno) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

        List<String> arg = new ArrayList<>();
        // Unlike queryWeights, an empty name or number is not dropped from the filter but matched
        // literally against empty text, so ("", "") sums only rows stored without a name and
        // number.
        String query = "select * from weight where 1=1 ";
        if (!StringHelper.isEmpty(hname)) {
            query += " AND hname = ? ";
            arg.add(hname);
        } else {
            query += " AND hname = ''";
        }

        if (!StringHelper.isEmpty(hno)) {
            query += " AND hno = ? ";
            arg.add(hno);
        } else {
            query += " AND hno = ''";
        }


        Cursor c = db.rawQuery(query, arg.toArray(new String[0]));


        // BigDecimal.valueOf(double) goes through the double's shortest decimal text, so "0.1"
        // plus "0.2" sums to exactly 0.3 before doubleValue, not 0.30000000000000004. Weight text
        // that is not a number makes Double.valueOf throw NumberFormatException out of this
        // method.
        BigDecimal totalWeight = BigDecimal.ZERO;
        while (c.moveToNext()) {
            Integer id = c.getInt(c.getColumnIndex("id"));

            Long dt = c.getLong(c.getColumnIndex("dt"));                //日期

            String weight = c.getString(c.getColumnIndex("weight"));    //称重重量
            String dw = c.getString(c.getColumnIndex("dw"));            //称重单位


            totalWeight = totalWeight.add(BigDecimal.valueOf(Double.valueOf(weight)));
        }
        db.close();
        c.close();

        return totalWeight.doubleValue();
    }

    public static List<WeightRecord> loadRecentWeights(Context context, int count) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        String query = "id DESC";
        // count becomes the LIMIT text, so with id DESC this returns at most count rows with the
        // highest ids.
        Cursor c = db.query("weight", null, null, null, null, null, query, "" + count);
        List<WeightRecord> list = new ArrayList<>();
        while (c.moveToNext()) {
            Integer id = c.getInt(c.getColumnIndex("id"));
            String hname = c.getString(c.getColumnIndex("hname"));        //姓名
            String hno = c.getString(c.getColumnIndex("hno"));
            Long dt = c.getLong(c.getColumnIndex("dt"));                //日期
            String weight = c.getString(c.getColumnIndex("weight"));    //称重重量
            String dw = c.getString(c.getColumnIndex("dw"));            //称重单位
            String tareWeight = c.getString(c.getColumnIndex("tareWeight"));            //皮重

            WeightRecord weightRecord = new WeightRecord();
            weightRecord.setId(id);
            weightRecord.setWeight(weight);
            weightRecord.setHno(hno);
            weightRecord.setName(hname);

            Date tmpDate = new Date(dt);
            weightRecord.setDate(formatDate(tmpDate));
            weightRecord.setUnit(dw);
            weightRecord.setTareWeight(tareWeight);
            list.add(weightRecord);
        }
        db.close();
        c.close();
        return list;
    }
}
