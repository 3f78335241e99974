/*
 * Login screen that checks a phone number and a password in order, stores the phone number in the
 * default SharedPreferences, and then routes by the integer "type" extra. Type 0 opens
 * BookMainActivity2 and type 1 opens BookOrderActivity, both through startActivityForResult. Types
 * 2 and 3 return result 200 to the caller and close. A 200 result from a launched screen also
 * closes this screen. The static isLogin and getPhone read the same "phone" key, so other screens
 * treat a stored phone as logged in.
 */
package com.lt.box.book.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lt.box.R;
import com.lt.box.book.view.CustomToolbar;
import com.lt.box.comm.base.BaseActivity;
import com.lt.box.comm.utils.Tools;

/**
 * 登录界面
 */

public class LoginActivity extends BaseActivity {

    private Button registerBt;
    private CustomToolbar mToolbar;
    private EditText phoneEt;
    private EditText passwordEt;
    /**
     * Defaults to 0, and stays 0 when the launching intent lacks the "type" extra.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tools.setStatusBarTransparent(this.getWindow());
        setUIElement();

        if (getIntent() != null) {
            type = getIntent().getIntExtra("type",0);
        }
    }


    private void setUIElement() {
        mToolbar = findViewById(R.id.login_toolbar);

        mToolbar.setBackground(getResources().getColor(R.color.title_color));
        mToolbar.setTitle("用户登录");
        mToolbar.setBackBtnEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phoneEt = findViewById(R.id.phoneEt);
        passwordEt = findViewById(R.id.passwordEt);

        registerBt = findViewById(R.id.registerBt);
        registerBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order: empty phone, empty password, phone format, then
                // password length. Only the first failure shows a toast.
                String phone = phoneEt.getText().toString();
                String password = passwordEt.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(LoginActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isMobileNO(phone)) {
                    Toast.makeText(LoginActivity.this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Requires at least 6 characters, so a 5-character password is rejected.
                if (password.length() < 6) {
                    Toast.makeText(LoginActivity.this, "密码不能低于六位", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the phone number is persisted. Writing it is what makes isLogin return true
                // afterwards.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("phone",phoneEt.getText().toString());
                editor.apply();

                Intent intent = new Intent();

                // Types 2 and 3 both send result code 200 back, which the caller is expected to
                // read as a successful login.
                if (type == 0) {
                    intent.setComponent(new ComponentName(LoginActivity.this,BookMainActivity2.class));
                } else if (type == 1) {
                    intent.setComponent(new ComponentName(LoginActivity.this,BookOrderActivity.class));
                } else if (type == 2) {
                    setResult(200);
                    finish();
                    return;
                } else if (type == 3) {
                    setResult(200);
                    finish();
                    return;
                }
                LoginActivity.this.startActivityForResult(intent,100);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Screens opened from here can return 200 to close the login screen as well, so back
        // navigation does not land on it again.
        if (resultCode == 200) {
            finish();
        }
    }

    /**
     * Checks for an 11-digit number starting with 1.
     */
    public boolean isMobileNO(String val) {
        if (TextUtils.isEmpty(val)) {
            return false;
        }

        String regex = "[1]\\d{10}";
        // matches requires the whole string to fit the pattern. "1" followed by ten digits passes,
        // while ten digits in total or any extra character fails.
        return val.matches(regex);
    }


    @Override
    public int getContentViewId() {
        return R.layout.activity_login;
    }


    /**
     * Logged in means only that a non-empty phone value is stored, and an empty default covers a
     * missing key.
     */
    public static boolean isLogin(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String phone = sharedPreferences.getString("phone","");
        if (!TextUtils.isEmpty(phone)) {
           return true;
        }
        return false;
    }


    /**
     * Returns an empty string when no phone has been saved.
     */
    public static String getPhone(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String phone = sharedPreferences.getString("phone","");
        return phone;

    }


}
