/*
 * Counts down on the main looper. start posts an immediate message, and each handled message works
 * out the time left from a fixed stop time, calls onTick, and reposts itself after the current
 * interval; once the stop time has passed, it calls onFinish instead. All state is guarded by the
 * object's lock, which is also held during onTick and onFinish. So cancel or ReSetParam called
 * from there takes effect before the next message is scheduled.
 */
package com.calvirio.common.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * 倒计时器，同 android.os.CountDownTimer；onTick 中可用 ReSetParam 改变总时长和节拍
 */
public abstract class CountDownTimer {
	private static final int MSG = 1;
	private long mMillisInFuture;
	private long mCountdownInterval;
	private long mStopTimeInFuture;
	private boolean mCancelled = false;

	public CountDownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	public synchronized final void cancel() {
		mCancelled = true;
		mHandler.removeMessages(MSG);
	}

	public synchronized final CountDownTimer start() {
		mCancelled = false;
		mHandler.removeMessages(MSG);
		mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
		mHandler.sendMessage(mHandler.obtainMessage(MSG));
		return this;
	}

	/** 从现在起重新计时：总时长 millisInFuture，节拍 countDownInterval */
	public synchronized void ReSetParam(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
		mStopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			synchronized (CountDownTimer.this) {
				if (mCancelled)
					return;
				long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
				// Finishing is only checked when a message arrives. For example, with a total of
				// 2500 and an interval of 1000, ticks come at about 2500, 1500 and 500 left, and
				// onFinish runs about 500 ms after the stop time.
				if (millisLeft <= 0) {
					onFinish();
					return;
				}
				onTick(millisLeft);
				// The interval is read after onTick, so a ReSetParam made inside onTick already
				// sets the next delay.
				if (!mCancelled)
					sendMessageDelayed(obtainMessage(MSG), mCountdownInterval);
			}
		}
	};
}
