/*
 * Stand-in for the RxTool payment library (rxpay): the order handed to AliPayTool.aliPay.
 */
package com.tamsiree.rxpay.alipay;

public class AliPayModel {

    public final String orderId;
    public final String money;
    public final String name;
    public final String detail;

    public AliPayModel(String orderId, String money, String name, String detail) {
        this.orderId = orderId;
        this.money = money;
        this.name = name;
        this.detail = detail;
    }
}
