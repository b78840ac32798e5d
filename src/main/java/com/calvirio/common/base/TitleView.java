/*
 * Builds a title bar in code from a hidden Back button and an 18 sp title, laid out in a row and
 * centred vertically. setButton(0) reveals the button. Its click is forwarded as
 * NAVIGATION_BUTTON_LEFT to the listener set with setNavigationBarButtonListener.
 */
package com.calvirio.common.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标题栏：返回按钮和标题
 */
public class TitleView extends LinearLayout {
	public static final int NAVIGATION_BUTTON_LEFT = 0;

	private final Button mLeftButton;
	private final TextView mTitle;
	private NavigationBarButtonListener mListener;

	public interface NavigationBarButtonListener {
		void OnNavigationButtonClick(int which);
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		mLeftButton = new Button(context);
		mLeftButton.setText("Back");
		mLeftButton.setVisibility(View.GONE);
		mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks made before any listener is set are ignored.
				if (mListener != null)
					mListener.OnNavigationButtonClick(NAVIGATION_BUTTON_LEFT);
			}
		});
		mTitle = new TextView(context);
		mTitle.setTextSize(18);
		addView(mLeftButton);
		addView(mTitle);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/** 显示按钮：0 返回 */
	public void setButton(int which) {
		// Any other value leaves the view unchanged, and nothing here hides the button again once
		// it is shown.
		if (which == NAVIGATION_BUTTON_LEFT)
			mLeftButton.setVisibility(View.VISIBLE);
	}

	public void setNavigationBarButtonListener(NavigationBarButtonListener listener) {
		mListener = listener;
	}
}
