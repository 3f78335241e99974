/*
 * Defines ltbox.db at version 1 with two tables, book and all_book, that share one column set
 * built by creatTable. LtProvider opens the database through this helper.
 */
package com.lt.box.book.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LtSQLHelper extends SQLiteOpenHelper{

    String tag  = "LtSQLHelper";
    public LtSQLHelper(Context context) {
        super(context, "ltbox.db", null, 1);
    }
    /**
     * Built once when the class loads; the two statements differ only in the table name.
     */
    private static final String dowmLoadBooks = creatTable("book");
    private static final String myBooks = creatTable("all_book");

    private static  String creatTable(String tableName){
        // _id as INTEGER PRIMARY KEY is the SQLite rowid that LtProvider appends to inserted-row
        // URIs. bookid NOT NULL UNIQUE is the key on which its replace-on-conflict inserts
        // overwrite an earlier row. The integer flag and count columns default to 0 when an insert
        // omits them.
        return "CREATE TABLE " + tableName + " ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "itemname" + " TEXT,"
                + "subtitle" + " TEXT,"
                + "grade"    + " TEXT,"
                + "bookname" + " TEXT,"
                + "bookid"   + " TEXT NOT NULL UNIQUE,"
                + "vdir"     + " TEXT,"
                + "downloadurl" + " TEXT,"
                + "backup"      + " TEXT,"
                + "catalogueurl" + " TEXT,"
                + "modifytime"   + " TEXT,"
                + "path"         + " TEXT,"
                + "icon"         + " TEXT,"
                + "readcount"    + " INTEGER DEFAULT 0,"
                + "clickread"    + " INTEGER DEFAULT 0,"
                + "hiq"          + " INTEGER DEFAULT 0,"
                + "evaluation"   + " INTEGER DEFAULT 0,"
                + "app_limit_version" + " TEXT,"
                + "charge"            + " INTEGER DEFAULT 0,"
                + "islogin_experience"+ " INTEGER DEFAULT 0,"
                + "islogin_download"  + " INTEGER DEFAULT 0,"
                + "publish_bookid"    + " TEXT,"
                + "sdk_id"            + " TEXT,"
                + "click_type"        + " TEXT,"
                + "tape_click"        + " INTEGER DEFAULT 0,"
                + "updateflag"        + " INTEGER DEFAULT 0"+")";
    }

    /**
     * Runs only when ltbox.db does not yet exist, so changes to creatTable leave an existing
     * database unchanged.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(tag,"onCreate");
        db.execSQL(dowmLoadBooks);        //建表1
        db.execSQL(myBooks);            //建表2
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
