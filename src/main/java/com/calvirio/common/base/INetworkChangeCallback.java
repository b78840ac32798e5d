/*
 * Listener that ConnectionState calls with the current network type after each refresh.
 */
package com.calvirio.common.base;

public interface INetworkChangeCallback {
	/** networkType: ConnectivityManager 的网络类型，无网络时为 -1 */
	void receiveNetworkType(int networkType);
}
