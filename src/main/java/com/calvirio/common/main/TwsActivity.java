/*
 * Base Activity with alert helpers, each of which builds and shows an AlertDialog in one call.
 * Every button reports to the listener passed in; with a null listener, a button just closes the
 * dialog.
 */
package com.calvirio.common.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 页面基类：提示对话框
 */
public class TwsActivity extends Activity {

	public void showAlert(CharSequence message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/** 提示中 start 起 len 个字符以 color 显示 */
	public void showAlert(String message, int start, int len, int color) {
		SpannableString text = new SpannableString(message);
		// The colour is applied only when the range fits inside the message; for example, "Error
		// 404" with start 6 and len 3 colours "404". Otherwise the plain text is shown.
		if (start >= 0 && start + len <= message.length())
			text.setSpan(new ForegroundColorSpan(color), start, start + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		showAlert(text);
	}

	public void showAlert(String message, DialogInterface.OnClickListener listener, boolean cancelable) {
		new AlertDialog.Builder(this).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(android.R.string.ok, listener).show();
	}

	public void showYesNoDialog(int messageId, DialogInterface.OnClickListener listener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener).show();
	}

	/** 确定(positive)、帮助(negative)和取消(neutral)三个按钮 */
	public void showAlertnew(int icon, String title, String message, String negative, String positive,
			DialogInterface.OnClickListener listener) {
		// All three buttons share the one listener and are distinguished by which.
		new AlertDialog.Builder(this).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton(positive, listener).setNegativeButton(negative, listener)
				.setNeutralButton(android.R.string.cancel, listener).show();
	}
}
