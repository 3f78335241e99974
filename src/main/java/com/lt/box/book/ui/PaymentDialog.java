/*
 * Builds two dialogs once, when constructed: a chooser between Alipay and WeChat Pay, and a
 * confirmation shown after a purchase succeeds. show() stores the book and sets both titles, so it
 * must be called before any button can be used. Confirm builds an order and hands it to the chosen
 * payment tool. On success, afterPaySuccess records the purchase in the "Buy" preferences under
 * the MD5 of the book id, inserts the book through the content resolver, shows the success dialog,
 * and calls the caller's positive listener. Cancel writes false under the same key. After
 * destroy() the instance can't be shown again.
 */
package com.lt.box.book.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lt.box.R;
import com.lt.box.book.bean.BookList;
import com.lt.box.book.bean.OrderInfo;
import com.lt.box.book.sql.LtUri;
import com.lt.box.comm.utils.MD5;
import com.tamsiree.rxkit.interfaces.OnSuccessAndErrorListener;
import com.tamsiree.rxpay.alipay.AliPayModel;
import com.tamsiree.rxpay.alipay.AliPayTool;
import com.tamsiree.rxpay.wechat.pay.WechatModel;
import com.tamsiree.rxpay.wechat.pay.WechatPayTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class PaymentDialog {
    public AlertDialog mBuyDialog;
    public AlertDialog mSuccessDialog;
    private AlertDialog.Builder mBuyDialogBuilder;
    private AlertDialog.Builder mSuccessDialogBuilder;
    private OrderInfo orderInfo;
    private BookList.Item mBookItem;
    /**
     * Holds the last purchase flag written to preferences: true after a paid order, false after
     * cancel.
     */
    private boolean isAlreadyBuy;
    /**
     * 1 selects Alipay and 2 selects WeChat Pay. The default of 1 matches the Alipay radio button
     * being checked at construction.
     */
    private int payWay = 1;


    private static final String APP_ID = "YOUR_ALIPAY_APP_ID";
    //商户私钥，pkcs8格式
    private static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";
    private static final boolean isRSA2 = true;
    private static final String WX_APP_ID = "";
    private static final String WX_PARTNER_ID = "";
    private static final String WX_PRIVATE_KEY = "";

    /**
     * Each listener is optional and is invoked by the wrapper callbacks below. A null field means
     * no callback.
     */
    private DialogInterface.OnClickListener OnNegativeBtnListener,//定义取消按钮点击事件接口
            OnPositiveBtnListener,//定义确认按钮事件接口
            OnSuccessConfirmBtnListener;//定义成功确认按钮点击事件接口
    private DialogInterface.OnDismissListener OnBuyDialogDismissListener;//定义购买弹出框结束事件

    public PaymentDialog(Activity context) {
        mBuyDialogBuilder = new AlertDialog.Builder(context);
        mBuyDialogBuilder.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pay, null);
        LinearLayout alipayLayout = view.findViewById(R.id.alipay);
        LinearLayout wepayLayout = view.findViewById(R.id.wepay);
        RadioButton alipayRB = view.findViewById(R.id.alipay_rb);
        RadioButton wepayRB = view.findViewById(R.id.wepay_rb);
        // Both radio buttons ignore taps, so only the row click handlers change the selection, and
        // each handler keeps both buttons and payWay in step.
        alipayRB.setClickable(false);
        wepayRB.setClickable(false);
        alipayRB.setChecked(true);
        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alipayRB.setChecked(true);
                wepayRB.setChecked(false);
                payWay = 1;
            }
        });
        wepayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alipayRB.setChecked(false);
                wepayRB.setChecked(true);
                payWay = 2;
            }
        });
        mBuyDialogBuilder.setView(view);
        // The builder is set up at construction, so this wrapper reads the field when the dialog
        // is dismissed; a listener set later still takes effect.
        mBuyDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (OnBuyDialogDismissListener != null) {
                    OnBuyDialogDismissListener.onDismiss(dialog);
                }
            }
        });
        mBuyDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any exception here, such as mBookItem being null because show() was never
                // called, is only printed, so the caller's listener and the dismiss still run.
                try {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("Buy", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    isAlreadyBuy = false;
                    editor.putBoolean(MD5.getMD5(mBookItem.bookid), isAlreadyBuy);
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (OnNegativeBtnListener != null) {
                    OnNegativeBtnListener.onClick(dialog, which);
                }
                dialog.dismiss();
            }
        });
        mBuyDialogBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                // A fresh order is made on every confirm. Its id comes from getOutTradeNo and its
                // amount is the fixed string "20".
                orderInfo = new OrderInfo();
                orderInfo.order_id = getOutTradeNo();
                orderInfo.money = "20";
                // Name and detail are the book name and grade joined with no separator; for
                // example, "Math" and "3" give "Math3".
                orderInfo.name = mBookItem.bookname + mBookItem.grade;
                orderInfo.detail = mBookItem.bookname + mBookItem.grade;

                // Any value other than 1 goes to WeChat Pay.
                if (payWay == 1) {
                    AliPayTool.aliPay(
                            context,
                            APP_ID,
                            isRSA2,
                            RSA_PRIVATE,
                            new AliPayModel(orderInfo.order_id, orderInfo.money, orderInfo.name, orderInfo.detail),
                            new OnSuccessAndErrorListener() {
                                @Override
                                public void onSuccess(String msg) {
                                    Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                                    // The dialog and which captured from this click are passed on,
                                    // so the positive listener gets the chooser's click arguments
                                    // even though the chooser is already dismissed.
                                    afterPaySuccess(context, dialog, which);
                                }

                                @Override
                                public void onError(String msg) {
                                    Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                } else {
                    WechatPayTools.wechatPayUnifyOrder(
                            context,
                            WX_PRIVATE_KEY,
                            WX_APP_ID,
                            WX_PARTNER_ID,
                            new WechatModel(orderInfo.order_id, orderInfo.money, orderInfo.name, orderInfo.detail),
                            new OnSuccessAndErrorListener() {
                                @Override
                                public void onSuccess(String msg) {
                                    Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                                    afterPaySuccess(context, dialog, which);
                                }

                                @Override
                                public void onError(String msg) {
                                    Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                }
                // Dismisses the chooser as soon as the payment call returns. The result arrives
                // later through the callbacks, and this also fires the dismiss listener.
                dialog.dismiss();
            }
        });

        // The success dialog has only a confirm button. Its title is filled in by show().
        mSuccessDialogBuilder = new AlertDialog.Builder(context);
        mSuccessDialogBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (OnSuccessConfirmBtnListener != null) {
                    OnSuccessConfirmBtnListener.onClick(dialog, which);
                }
                dialog.dismiss();
            }
        });
        // Both dialogs are created once and reused for every book; show() only changes their
        // titles.
        mBuyDialog = mBuyDialogBuilder.create();
        mSuccessDialog = mSuccessDialogBuilder.create();
    }

    /**
     * Takes ten characters of month, day, hour, minute and second, then appends the text of a
     * random int and keeps 15 characters. For example, "0312094501" + "-123456789" gives
     * "0312094501-1234". The random part may start with a minus sign.
     */
    private static String getOutTradeNo() {
        String trade = new SimpleDateFormat("MMddHHmmss", Locale.getDefault()).format(new Date());
        String others = String.valueOf(new Random().nextInt());
        return (trade + others).substring(0, 15);
    }

    /**
     * Steps run in order: save the flag, insert the book into LtUri.myBooksUri, then show the
     * success dialog. If any step throws, the later steps are skipped, but the positive listener
     * is still called.
     */
    private void afterPaySuccess(Context context, DialogInterface dialog, int which) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Buy", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            isAlreadyBuy = true;
            editor.putBoolean(MD5.getMD5(mBookItem.bookid), isAlreadyBuy);
            editor.commit();
            context.getContentResolver().insert(LtUri.myBooksUri, BookMainActivity.getContentValuesByBookItem(mBookItem));
            mSuccessDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (OnPositiveBtnListener != null) {
            OnPositiveBtnListener.onClick(dialog, which);
        }
    }

    public Window getBuyDialogWindow() {
        return mBuyDialog.getWindow();
    }

    /**
     * Titles are reset on each call, so one instance can be reused for different books. The stored
     * item is read later by the confirm, cancel and success paths.
     */
    public void show(Context context, BookList.Item mBookItem) {
        this.mBookItem = mBookItem;
        mBuyDialog.setTitle("选择支付方式");
        mSuccessDialog.setTitle("已成功购买" + mBookItem.bookname + mBookItem.grade);
        mBuyDialog.show();
    }

    //销毁实例
    public void destroy() {
        // Both dialog fields are null afterwards, so show() or getBuyDialogWindow() on this
        // instance would throw.
        mBuyDialog.cancel();
        mBuyDialog = null;
        mSuccessDialog.cancel();
        mSuccessDialog = null;
    }

    //定义按钮需执行的操作
    //取消按钮点击事件接口
    public void setOnNegativeBtnListener(DialogInterface.OnClickListener listener) {
        // A null argument is ignored, so a listener that has been set can't be cleared through
        // this setter.
        if (listener != null) {
            this.OnNegativeBtnListener = listener;
        }
    }

    //定义确认按钮事件接口
    public void setOnPositiveBtnListener(DialogInterface.OnClickListener listener) {
        if (listener != null) {
            this.OnPositiveBtnListener = listener;
        }
    }

    //定义成功确认按钮事件接口
    public void setOnSuccessConfirmBtnListener(DialogInterface.OnClickListener listener) {
        if (listener != null) {
            this.OnSuccessConfirmBtnListener = listener;
        }
    }

    //定义购买对话框关闭事件接口
    public void setOnBuyDialogDismissListener(DialogInterface.OnDismissListener listener) {
        if (listener != null) {
            this.OnBuyDialogDismissListener = listener;
        }
    }
}
