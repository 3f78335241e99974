/*
 * Collects a WHERE clause and its arguments for one table, then runs delete, update or query on a
 * given SQLiteDatabase. Callers call setTable, then getBuilder once or more, then one operation.
 * Each operation throws IllegalStateException if no table was set.
 */
package com.lt.box.book.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class SelectionBuilder {
    String tag  = "SelectionBuilder";
    private StringBuilder stringBuilder = new StringBuilder();
    private ArrayList<String> list = new ArrayList<>();

    private String table= null;
    private void checkTable(){
        if(table==null){
            throw new IllegalStateException("Table not specified");
        }
    }

    public SelectionBuilder setTable(String t){
        table=t;
        return this;
    }
    /**
     * Each non-empty selection is wrapped in parentheses and joined with AND, and its args are
     * appended in order. For example, ("grade=?", {"3"}) followed by ("charge=0", null) gives
     * "(grade=?) AND (charge=0)" with args ["3"]. An empty selection adds nothing, but it must not
     * come with args.
     */
    public SelectionBuilder getBuilder(String selection, String[] selectionArgs){
        if(TextUtils.isEmpty(selection)){
            if(selectionArgs != null && selectionArgs.length > 0){
                throw new IllegalArgumentException("Valid selection required when including arguments=");
            }
        }else{
            if (stringBuilder.length() > 0){
                stringBuilder.append(" AND ");
            }
            stringBuilder.append("(").append(selection).append(")");

            if (selectionArgs !=null)
                Collections.addAll(list, selectionArgs);
        }
         return this;
    }

    /**
     * If no selection was added, getSelection returns an empty string, which SQLiteDatabase treats
     * as no WHERE clause, so every row is affected.
     */
    public int delete(SQLiteDatabase db){
        checkTable();
        return db.delete(table, getSelection(), getSelectionArgs());
    }
    public int update(SQLiteDatabase db, ContentValues values){
        checkTable();
        return db.update(table,values,getSelection(),getSelectionArgs());
    }
    public Cursor query(SQLiteDatabase db,String[] columns,String orderBy){
        return query(db,columns,null,null,orderBy,null);
    }

    Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy, String limit){
        checkTable();
        return  db.query(table,columns,getSelection(),getSelectionArgs(),groupBy,having,orderBy,limit);
    }

    public String getSelection(){
        Log.i(tag,"stringBuilder : " + stringBuilder.toString());
        return stringBuilder.toString();
    }
    public String[]  getSelectionArgs(){
        for (int i=0;i<list.size();i++){
            Log.i(tag,"list "+i+":"+list.get(i));
        }
        return list.toArray(new String[list.size()]);
    }
}
