/*
 * Defines the schema of the local SQLite file "mydata.db" at version 1: one table of weight
 * records and one table of exported file entries, both keyed by an autoincrement id.
 */
package com.talrovik.lthydzcsc.mybluetooth;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // The version is 1. SQLiteOpenHelper calls onCreate only when the database file does not
        // exist yet, so editing the schema below does not change a database that is already
        // installed.
        super(context, "mydata.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Every column of weight is not null. dt and weight are integers, while dw and tareWeight
        // are stored as text.
        sqLiteDatabase.execSQL("create table weight( " +
                "id integer PRIMARY KEY autoincrement," +
                " hname varchar(60) not null ," +
                " hno varchar(60) not null," +
                "dt INTEGER not null," +
                "weight INTEGER not null," +
                "dw varchar(60) not null," +
                "tareWeight varchar(60) not null" +
                ");");

        // Unlike weight, every column here except id may be null. st and et are integer columns,
        // and filename holds up to 300 characters.
        sqLiteDatabase.execSQL("create table export_file_list( " +
                "id integer PRIMARY KEY autoincrement," +
                " hname varchar(60) ," +
                " hno varchar(60)," +
                "st INTEGER," +
                "et INTEGER ," +
                "filename varchar(300)" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
