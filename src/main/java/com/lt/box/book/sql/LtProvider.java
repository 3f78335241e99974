/*
 * Serves the two book tables of ltbox.db through a ContentProvider under authority com.lt.box1.
 * UriMatcher code 200 ("books") maps to table book and code 400 ("all_books") maps to table
 * all_book. Update, delete and query each build a fresh SelectionBuilder for the matched table and
 * apply the caller's selection, while insert writes directly with replace-on-conflict. Every write
 * notifies the ContentResolver, and query cursors watch their URI, so observers hear of changes.
 * onCreate builds the LtSQLHelper that the other calls use.
 */
package com.lt.box.book.sql;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class LtProvider extends ContentProvider {
    String tag = "LtProvider";
    LtSQLHelper mSqlHelper;
    static boolean assertionsEnabled = LtProvider.class.desiredAssertionStatus();
    /**
     * Matches only the two bare table paths; a URI with a row id appended, such as books/7, gives
     * NO_MATCH.
     */
    private static final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        mMatcher.addURI("com.lt.box1", "books", 200);
        mMatcher.addURI("com.lt.box1", "all_books", 400);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase ltSQLDatabase = mSqlHelper.getWritableDatabase();
        int code;
        int rowsUpdated=0;
        // A new builder per call keeps the clauses of one request out of the next, since a builder
        // adds up every selection it is given.
        SelectionBuilder selectionBuilder=new SelectionBuilder();
        code=mMatcher.match(uri);
        switch (code) {
            case 200: //下载书表
                rowsUpdated = selectionBuilder.setTable("book")
                        .getBuilder(selection, selectionArgs)
                        .update(ltSQLDatabase, values);
                break;
            case 400: //全部书表
                rowsUpdated = selectionBuilder.setTable("all_book")
                        .getBuilder(selection, selectionArgs)
                        .update(ltSQLDatabase, values);
                break;
        }
        // An unmatched URI skips the switch and returns 0, but the notification is still sent.
        getContext().getContentResolver().notifyChange(uri, null, false);
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase ltSQLDatabase = mSqlHelper.getWritableDatabase();
        int code;
        int rowsDeleted=0;
        SelectionBuilder selectionBuilder=new SelectionBuilder();
        code=mMatcher.match(uri);
        switch (code) {
            case 200: //下载书表
                // An empty selection reaches SQLiteDatabase.delete with no WHERE clause, so it
                // removes every row of the table.
                rowsDeleted = selectionBuilder.setTable("book")
                        .getBuilder(selection, selectionArgs)
                        .delete(ltSQLDatabase);
                break;
            case 400: //全部书表
                rowsDeleted = selectionBuilder.setTable("all_book")
                        .getBuilder(selection, selectionArgs)
                        .delete(ltSQLDatabase);
                break;
        }
        getContext().getContentResolver().notifyChange(uri, null, false);
        return rowsDeleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Log.i(tag,"insert");
        final SQLiteDatabase ltSQLDatabase = mSqlHelper.getWritableDatabase();
        if(!assertionsEnabled) {
            if (ltSQLDatabase == null) throw new AssertionError();
        }
        int code;
        Uri resultUri=uri;
        code=mMatcher.match(uri);
        switch (code){
            case 200: //插入已下载的书
                Log.i(tag,"insert 200");
                // bookid is UNIQUE, so inserting a bookid already stored replaces that row instead
                // of failing; rowId is the id of the newly written row, or -1 on failure.
                long rowId=ltSQLDatabase.insertWithOnConflict("book",null,initialValues,SQLiteDatabase.CONFLICT_REPLACE);
                resultUri  = Uri.parse(LtUri.downLoadBooksUri +"/" + rowId);
                break;
            case 400:                       //插入全部书
                long rowId1=ltSQLDatabase.insertWithOnConflict("all_book",null,initialValues,SQLiteDatabase.CONFLICT_REPLACE);
                resultUri  = Uri.parse(LtUri.myBooksUri +"/" + rowId1);
                break;
        }
        Log.i(tag,"notifyChange"+resultUri.toString());
        // Notifying the row URI also reaches cursors registered on the table URI, because
        // setNotificationUri watches descendants too.
        getContext().getContentResolver().notifyChange(resultUri, null, false);
        return resultUri;
    }

    @Override
    public String getType(Uri uri) {
        // Both types are directory types because only whole-table URIs match; anything else throws
        // instead of returning null.
        switch (mMatcher.match(uri)) {
            case 200:
                return "vnd.android.cursor.dir/vnd.LtProvider.books";
            case 400:
                return "vnd.android.cursor.dir/vnd.LtProvider.all_books";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i(tag,"query projection: "+projection+" selection: "+selection+" selectionArgs: "+selectionArgs+" sortOrder: "+sortOrder);
        final SQLiteDatabase ltSQLDatabase = mSqlHelper.getWritableDatabase();
        Cursor cursor = null;
        int code;
        SelectionBuilder selectionBuilder=new SelectionBuilder();
        code=mMatcher.match(uri);
        switch (code){
            case 200://下载书表
                Log.i(tag,"query 200");
                cursor=selectionBuilder.setTable("book")
                        .getBuilder(selection,selectionArgs)
                        .query(ltSQLDatabase,projection,sortOrder);
                break;
            case 400: //全部书表
                cursor=selectionBuilder.setTable("all_book")
                        .getBuilder(selection,selectionArgs)
                        .query(ltSQLDatabase,projection,sortOrder);
                break;
        }
        // An unmatched URI returns null. Otherwise the cursor is tied to the request URI, so
        // notifyChange on it, or on a row below it, reaches the cursor's observers.
        if (cursor != null)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
         return cursor;
    }

    @Override
    public boolean onCreate() {
        Log.i(tag,"onCreate");
        mSqlHelper=new LtSQLHelper(getContext());
        return false;
    }
}
