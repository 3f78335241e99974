/*
 * Holds an order's amount, name, detail and id, all as strings.
 */
package com.lt.box.book.bean;

public class OrderInfo {

    public String money;
    public String name;
    public String detail;
    public String order_id;
}
