/*
 * Stand-in for the RxTool utility library (rxkit): the outcome callback of the pay calls.
 */
package com.tamsiree.rxkit.interfaces;

public interface OnSuccessAndErrorListener {

    void onSuccess(String s);

    void onError(String s);
}
