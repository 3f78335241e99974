/*
 * Stand-in for the RxTool payment library (rxpay): the order handed to
 * WechatPayTools.wechatPayUnifyOrder.
 */
package com.tamsiree.rxpay.wechat.pay;

public class WechatModel {

    public final String orderId;
    public final String money;
    public final String name;
    public final String detail;

    public WechatModel(String orderId, String money, String name, String detail) {
        this.orderId = orderId;
        this.money = money;
        this.name = name;
        this.detail = detail;
    }
}
