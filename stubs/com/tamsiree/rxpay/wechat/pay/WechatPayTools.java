/*
 * Stand-in for the RxTool payment library (rxpay), WeChat Pay side. There is no payment service
 * here: every order answers unpaid through onError, posted on the main thread. Only a test may
 * switch it to answer paid by setting answerPaid to true (no app or start-up code sets it).
 */
package com.tamsiree.rxpay.wechat.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tamsiree.rxkit.interfaces.OnSuccessAndErrorListener;

public class WechatPayTools {

    /** Test switch: false (the default) answers unpaid, true answers paid. */
    public static boolean answerPaid = false;

    /**
     * The key, app id and partner id are ignored here, unlike RxTool, which uses them to sign and
     * send the order.
     */
    public static void wechatPayUnifyOrder(Context context, String privateKey, String appId,
                                           String partnerId, final WechatModel model,
                                           final OnSuccessAndErrorListener listener) {
        final boolean paid = answerPaid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    listener.onSuccess("paid: order " + model.orderId);
                } else {
                    listener.onError("unpaid: payment service not available");
                }
            }
        });
    }
}
