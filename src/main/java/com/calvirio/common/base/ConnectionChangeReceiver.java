/*
 * Refreshes the shared ConnectionState when a broadcast arrives, then notifies its listeners. The
 * refresh runs first so that listeners receive the new network type rather than the old one.
 */
package com.calvirio.common.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvirio.common.bean.ConnectionState;

/**
 * 网络变化广播：刷新 ConnectionState 并通知其监听者
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectionState state = ConnectionState.getInstance(context);
		state.CheckConnectState();
		state.notifyNetworkChange();
	}
}
