/*
 * Content URIs of LtProvider: books matches code 200 and all_books matches code 400.
 */
package com.lt.box.book.sql;

import android.net.Uri;

public class LtUri {
    public static final Uri ltUri  = Uri.parse("content://com.lt.box1");

    public static  final Uri downLoadBooksUri  =ltUri.buildUpon().appendPath("books").build();
    public static  final Uri myBooksUri = ltUri.buildUpon().appendPath("all_books").build();
}
