/*
 * Title bar built as a RelativeLayout that inflates one of two layouts into itself, chosen by
 * platform level. It then looks up the back button, share button and title views and applies the
 * ctTitle, ctBgColor and ctBackSrc attributes to them. Every setter afterwards just forwards to
 * one of those child views. Both layouts therefore need views with the toolbar_backbtn,
 * toolbar_sharebtn and toolbar_title ids; otherwise a lookup returns null and the constructor's
 * first use of that view throws a NullPointerException.
 */
package com.lt.box.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lt.box.R;

/**
 * 自定义Toolbar，支持更改标题栏文字和背景颜色，返回按钮图片，左侧button和右侧button是否显示
 */
public class CustomToolbar extends RelativeLayout {

	private static final String tag = "CustomToolbar";
	
	private ImageView mBackBtn;
	private ImageView mShareBtn;
	private TextView mTitleText;
	
	//自定义属性
	private String titleText;
	private int bgColor;
	private int backBtnResId;

	/**
	 * For a toolbar made in code: it inflates the same layout with the default attributes.
	 */
	public CustomToolbar(Context context) {
		this(context, null);
	}

	public CustomToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Below KITKAT the low-version layout is used, otherwise the standard one; both inflate
		// with this view as root, so their children attach directly to the toolbar.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Log.e(tag, "Version Not Higher Than Kitkat");
			LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lf.inflate(R.layout.layout_custom_toolbar_low_version, this);
		} else {
			Log.e(tag, "Version Higher Than Kitkat");
			LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lf.inflate(R.layout.layout_custom_toolbar, this);
		}

		mBackBtn = this.findViewById(R.id.toolbar_backbtn);
		mShareBtn = this.findViewById(R.id.toolbar_sharebtn);

		mTitleText = this.findViewById(R.id.toolbar_title);

		// With null attrs, as from the one-argument constructor, no attribute is found and every
		// fallback below applies.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomToolbar);
		titleText = a.getString(R.styleable.CustomToolbar_ctTitle);
		// The fallbacks are the title_color resource for the background and ic_btn_src_back for
		// the back image; a missing ctTitle yields null, which setTitle passes straight to
		// setText.
		bgColor = a.getColor(R.styleable.CustomToolbar_ctBgColor, getResources().getColor(R.color.title_color));
		backBtnResId = a.getResourceId(R.styleable.CustomToolbar_ctBackSrc, R.mipmap.ic_btn_src_back);
		a.recycle();

		mBackBtn.setImageResource(backBtnResId);
		// This calls the class's own int overload, which sets a solid colour, not
		// View.setBackground taking a Drawable.
		setBackground(bgColor);
		setTitle(titleText);
	}
	
	/**
	 * 设置Toolbar的标题
	 */
	public void setTitle(String titleString) {
		mTitleText.setText(titleString);
	}

	/**
	 * 设置Toolbar标题的颜色
	 */
	public void setTitleColor(int color) {
		mTitleText.setTextColor(color);
	}

	/**
	 * 设置背景透明度
	 */
	public void setBackgroundAlpha(float alpha) {
		// setAlpha fades the whole view, including the title and buttons, not only the background.
		this.setAlpha(alpha);
	}

	/**
	 * 设置背景颜色
	 */
	public void setBackground(int color) {
		this.setBackgroundColor(color);
	}

	/**
	 * 设置回退按钮监听器
	 */
	public void setBackBtnEvent(View.OnClickListener listener) {
		mBackBtn.setOnClickListener(listener);
	}

	/**
	 * 设置分享按钮监听器
	 */
	public void setShareBtnEvent(View.OnClickListener listener) {
		mShareBtn.setOnClickListener(listener);
	}

	/**
	 * 设置返回按钮图片
	 */
	public void setBackBtnSrc(int resId) {
		//更换返回按钮图片
		mBackBtn.setImageResource(resId);
	}

	/**
	 * 设置返回按钮
	 */
	public void setBackBtnVisibility(boolean isShow) {
		//更换返回按钮是否显示
		mBackBtn.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 设置分享按钮
	 */
	public void setShareBtnVisibility(boolean isShow) {
		//更换分享按钮是否显示
		mShareBtn.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
	}
}
