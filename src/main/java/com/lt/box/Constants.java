/*
 * Holds a single compile-time boolean constant for the build edition.
 */
package com.lt.box;

public class Constants {

    public static final boolean FREE = true;    //真：免费版 ，假：收费版
}
