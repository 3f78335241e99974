/*
 * Base activity that sets the layout id a subclass returns, binds ButterKnife views to it, and
 * unbinds them on destroy. It also keeps at most one non-cancelable progress dialog, shows short
 * centered toasts, and holds a static key/value map shared by every activity in the process.
 */
package com.lt.box.comm.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lt.box.R;

import java.util.HashMap;

public abstract class BaseActivity extends AppCompatActivity {
    //临时缓存
    private static HashMap<String, Object> mTempData = new HashMap<>();
    private Unbinder mUnbinder;

    public abstract int getContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        // Binding must come after setContentView so the annotated views exist; the returned
        // Unbinder is released in onDestroy.
        mUnbinder = ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUnbinder.unbind();
    }

    //progress
    private ProgressDialog mProgressDialog;

    public void hideProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void showProgress(String msg) {
        if (isFinishing()) {
            return;
        }
        // Any dialog already showing is dismissed first, so a second call replaces it instead of
        // stacking a new one on top.
        hideProgress();
        mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void toast(String msg){
        Toast toast = Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    //static
    public static void saveNewTmpData(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        if (mTempData.containsKey(key)) {
            mTempData.remove(key);
        }
        mTempData.put(key, value);
    }

    public static Object getTmpData(String key, Object defaultValue) {
        if (key != null) {
            if (mTempData.containsKey(key)) {
                defaultValue = mTempData.get(key);
            } else {
                // A missing key stores the default, so later lookups return it; a null default is
                // not stored because saveNewTmpData ignores null values.
                saveNewTmpData(key, defaultValue);
            }
        }
        return defaultValue;
    }
}
