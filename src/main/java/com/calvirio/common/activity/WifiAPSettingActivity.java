/*
 * Guides the user through sending the phone's current Wi-Fi name and password to a camera, either
 * typed from a QR scan or the default uid. onCreate checks the network, registers a connectivity
 * receiver and may open the QR scanner, whose result sets the uid and the camera hotspot name. The
 * setup button validates the network and password, then a confirm dialog posts BEGIN_CONFIG_WIFI
 * to the handler, which connects the camera and starts smart connection and sound-wave sending. A
 * countdown timer advances a 0–100 progress dialog, and camera session states arrive through the
 * same handler. When progress ends, the handler stops configuration and either offers a retry or
 * returns type and uid as the result.
 */
package com.calvirio.common.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrevia.base.HiLog;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;
import com.velrevia.tools.HiSearchSDK;
import com.velrevia.tools.HiSinVoiceData;
import com.velrevia.tools.HiSmartWifiSet;
import com.calvirio.common.R;
import com.calvirio.common.base.ConnectionChangeReceiver;
import com.calvirio.common.base.CountDownTimer;
import com.calvirio.common.base.GlobalConfig;
import com.calvirio.common.base.HiToast;
import com.calvirio.common.base.HiTools;
import com.calvirio.common.base.INetworkChangeCallback;
import com.calvirio.common.base.MyApp;
import com.calvirio.common.base.TitleView;
import com.calvirio.common.bean.ConnectionState;
import com.calvirio.common.bean.HiDataValue;
import com.calvirio.common.bean.MyCamera;
import com.calvirio.common.bean.TwsCamera;
import com.calvirio.common.main.TwsActivity;
import com.calvirio.common.zxing.QRCodeCaptureActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一键插座配置页面
 * 
 */
public class WifiAPSettingActivity extends TwsActivity implements ICameraIOSessionCallback ,INetworkChangeCallback{

	/**
	 * Prefilled with the current SSID in initView and refreshed whenever the progress dialog
	 * closes or the network changes while no configuration runs.
	 */
	private EditText wifi_ssid_et;// wifi的ssid名字
	private EditText psw_wifi_et;// 连接wifi的密码

	private Button setting_wifi_btn;// 确定设置或者使用声波

	ConnectionChangeReceiver broadcast;// 广播用于监听网络状态
	IntentFilter intentFilter;

	private TextView wifi_rate;// 显示提示信息的布局。
	
	private TextView text_tips_one_key_set_wifi;
	private TextView wifi_rate_2;// 显示提示信息的布局。
	
	/**
	 * 进度条
	 */
	private ProgressBar prs_loading;
	/**
	 * 可关闭对话框
	 */
	AlertDialog progressDialog;
	/**
	 * Created in StartConfigure, so it is null until the first configuration starts.
	 */
	private HiSinVoiceData sv;
	/**
	 * True while sound-wave sending runs; StartConfigure and StopConfigure check it so the sender
	 * is started or stopped only once.
	 */
	private boolean isSoundWave = false;// 声波
	/**
	 * Progress percentage, raised by one on each timer tick and reset to 0 when a run starts or
	 * the dialog closes.
	 */
	private int cur = 0;
	private List<HiSearchSDK.HiSearchResult> list = new ArrayList<HiSearchSDK.HiSearchResult>();
	private HiSearchSDK searchSDK;
	private boolean isExist;

	/**
	 * Guards HiSmartWifiSet so HiStartSmartConnection and HiStopSmartConnection are each called
	 * only once per run.
	 */
	private boolean isConfiguringWifi;// 标记一键设置WIFI进度。

	private static final int CONFIG_WIFI_SUCC = 0X7; // 配置WiFi成功
	private static final int IS_EXIST_CAMERA = 0X8; // 查询UID设备是否存在
	private static final int BEGIN_CONFIG_WIFI = 0X9; // 开始配置WiFi 单独一个线程，避免影响其他

	private boolean configWifiSucc; // 配置WiFi成功 表示设备重启并成功获取IP
	private boolean isSearching;    // 正在搜索标志
	private MyCamera mCamera;
	private String uid;
	private int waitReboot = 5;		// 等待设备重启的时间
	/**
	 * Counts down on ticks that see connect state 4; starting at 1, the first such tick already
	 * shows the success text.
	 */
	private int holdOn = 1;
	
	String apSsid;
	/**
	 * 进度计时器
	 */
	CountDownTimer timer = new CountDownTimer(150000, 1500) {
		@Override
		public void onTick(long millisUntilFinished) {

			// text_tips_one_key_set_wifi is set in showingProgressDialog before timer.start, so
			// the state branches below can write to it.
			if (mCamera == null) {
			} else {
				// State 4 switches the tip to the success text once holdOn reaches 0 or progress
				// is at 99 or more; state 3 switches it to the failure text.
				if (mCamera.getConnectState() == 4) {
					if (holdOn > 0)
						holdOn--;
					if (holdOn == 0 || cur >= 99) {
						this.ReSetParam(150000, 10);
						text_tips_one_key_set_wifi.setText(getString(R.string.tips_wirelessinstall_succeed));
					}
				} else if (mCamera.getConnectState() == 3) {
					this.ReSetParam(150000, 10);
					text_tips_one_key_set_wifi.setText(getString(R.string.tips_wirelessinstall_failed));
				}

				else {
					if (cur >= 50) {

					} else {

					}
				}

			}
			++cur;
			prs_loading.setProgress(cur);
			wifi_rate.setText(cur + "%");
			wifi_rate_2.setText(cur + "/100");
			// Stops at 100 so message 0 is sent only once from here; onFinish sends the same
			// message if the timer runs out first.
			if (cur >= 100) {
				timer.cancel();
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		public void onFinish() {
			handler.sendEmptyMessage(0);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the check and undone in onDestroy.
		ConnectionState.getInstance(this).registerIOSessionListener(this);
		ConnectionState.getInstance(this).CheckConnectState();
		// When the network is not supported the activity finishes without a layout or receiver, so
		// broadcast stays null, which is why onDestroy checks it before unregistering.
		if (ConnectionState.getInstance(this).isSupportedWifi()) {
			setContentView(R.layout.wifi_set_one_key);
			registerBroadReceiver();
			initView();
			// With installation type 1 the QR scanner opens at once, and its result is handled in
			// onActivityResult.
			if (GlobalConfig.GetInstance((MyApp) getApplicationContext()).getWirelessInstallationType() == 1) {
				scanQRC();
			}
		} else {
			finish();
		}
	}


	/**
	 * 注册一个广播用于监听网络状态
	 */
	void registerBroadReceiver() {
		intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// 监听网络状态的变化
		broadcast = new ConnectionChangeReceiver();
		registerReceiver(broadcast, intentFilter);
	}
	
	/**
	 * 启动二维码扫描
	 */
	private void scanQRC() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("type", "wirelessInstallation");
		intent.putExtras(bundle);

		intent.setClass(this, QRCodeCaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 0);
	}
	
	private void initView() {

		/* 编辑框布局 */
		TitleView title_top = findViewById(R.id.title_top);
		title_top.setTitle(getString(R.string.one_key_setting_wifi));
		title_top.setButton(0);
		// Leaving through the title bar also unregisters the camera listener, so no session states
		// reach this activity afterwards.
		title_top.setNavigationBarButtonListener(new TitleView.NavigationBarButtonListener() {
			@Override
			public void OnNavigationButtonClick(int which) {

				if (mCamera != null)
					mCamera.unregisterIOSessionListener(WifiAPSettingActivity.this);
				finish();

			}
		});

		/* 控件设置 */
		wifi_ssid_et = findViewById(R.id.wifi_ssid_et);
		psw_wifi_et = findViewById(R.id.psw_wifi_et);
		setting_wifi_btn = findViewById(R.id.setting_wifi_btn);
		wifi_ssid_et.setText(ConnectionState.getInstance(this).getSsid());
		psw_wifi_et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		psw_wifi_et.setFocusable(true);
		psw_wifi_et.setFocusableInTouchMode(true);
		psw_wifi_et.requestFocus();
		psw_wifi_et.requestFocusFromTouch();
		setting_wifi_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBarDialog();

			}
		});
		// 参数设置，扫描二维码前的默认uid
		uid = "0000-000000-00000";
		apSsid = null;
		
	}
	
	/*
	 * 判断相关条件，弹出一个dialog， 开始一键设置WIFI
	 */
	protected void seekBarDialog() {

		if (!ConnectionState.getInstance(this).isSupportedWifi()) {

			if (!ConnectionState.getInstance(this).isWifiConnected()) {
				showAlert(getString(R.string.connect_to_WIFI_first));
			} else if (!ConnectionState.getInstance(this).isSupportedSsid()) {

				String notSupportedCharsSsid = ConnectionState.getInstance(this)
						.getNotSupportedChar(ConnectionState.getInstance(this).getSsid());
				// The highlight starts at the '%' of the format template, where the bad characters
				// are inserted, and covers as many characters as they have, in red.
				showAlert(String.format(getString(R.string.tips_wifi_ssid_supportchar), notSupportedCharsSsid),
						getString(R.string.tips_wifi_ssid_supportchar).indexOf('%'), notSupportedCharsSsid.length(),
						Color.RED);
			} else if (!ConnectionState.getInstance(this).is24GWifi()) {
				showAlert(getString(R.string.tips_wifi_onlysupport_24g));
			} else if (!ConnectionState.getInstance(this).isWpa()) {
				showAlert(getString(R.string.tips_wifi_onlysupport_wpa));
			}
		} else {

			// A password that is empty after trimming is rejected before the character check.
			String wifiPwd = psw_wifi_et.getText().toString().trim();
			if (wifiPwd.length() == 0) {
				showAlert(getString(R.string.tips_input_wifi_psw));
			} else {

				String notSupportedChars = ConnectionState.getInstance(this).getNotSupportedChar(wifiPwd);
				if (notSupportedChars.length() > 0) {
					notSupportedChars = notSupportedChars.trim();
					showAlert(String.format(getString(R.string.tips_wifi_psw_supportchar), notSupportedChars),
							getString(R.string.tips_wifi_psw_supportchar).indexOf('%'), notSupportedChars.length(),
							Color.RED);
				} else {
					showYesNoDialog(R.string.tips_wifi_one_key_set, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// Progress is reset and the dialog opened on the UI thread; the worker
							// thread only posts BEGIN_CONFIG_WIFI, so StartConfigure also runs on
							// the handler's thread.
							case AlertDialog.BUTTON_POSITIVE:
								cur = 0;
								showingProgressDialog();
								new Thread(new Runnable() {
									@Override
									public void run() {
										Message msg = new Message();
										msg.what = BEGIN_CONFIG_WIFI;
										handler.sendMessage(msg);
									}
								})
										.start();
								break;
							case AlertDialog.BUTTON_NEGATIVE:
								showAlert(getText(R.string.tips_set_reset_camera));
								break;
							}
						}
					});
				}
			}
		}
	}

	/*
	 * 以android.os.Handler为参数的消息处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case BEGIN_CONFIG_WIFI:
				StartConfigure();
				HiLog.e("ssid=" + wifi_ssid_et.getText().toString());
				break;
			// Posted by receiveSessionState; only states for the camera being configured count,
			// and state 4 saves it to the camera list.
			case -1879048191:

				MyCamera camera = (MyCamera) msg.obj;
				if (camera.getUid().equals(mCamera.getUid())) {
					switch (msg.arg1) {
					case 4:
						saveCamera();
						HiLog.e("uid:" + camera.getUid());
						break;
					default:
						break;
					}
				}
				break;
			// Reached by message 0 from the timer. When a camera exists but is not in state 4, a
			// retry dialog is shown and the activity stays open; otherwise the result is returned
			// and the activity finishes.
			default:
				StopConfigure();// 结束
				if (mCamera != null && mCamera.getConnectState() != 4) {
					showAlertnew(android.R.drawable.ic_dialog_alert, null,
							getString(R.string.tip_onekeyconf_retry), getString(R.string.txt_userhelp),
							getString(R.string.btn_onekeyconf_retry), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										HiToast.showToast(WifiAPSettingActivity.this, "try again");
										break;
									case DialogInterface.BUTTON_NEUTRAL:
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										HiToast.showToast(WifiAPSettingActivity.this, "\u67e5\u770b\u5e38\u89c1\u95ee\u9898");
										break;
									}

								}
							});
					break;
				}

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Type 1 only when the camera is in state 4, and 0 when no camera was created.
				bundle.putInt("type", mCamera != null && mCamera.getConnectState() == 4 ? 1 : 0);
				bundle.putString("uid", uid);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				if (mCamera != null)
					mCamera.unregisterIOSessionListener(WifiAPSettingActivity.this);
				finish();
				break;
			}
		}

	};

	/**
	 * 显示一键设置WIFI的进度对话框
	 */
	protected void showingProgressDialog() {

		View customView = getLayoutInflater().inflate(R.layout.dialog_showing_progressbar, null, false);
		text_tips_one_key_set_wifi = customView.findViewById(R.id.text_tips_one_key_set_wifi);
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		progressDialog = dlg.create();
		progressDialog.setView(customView);
		progressDialog.setTitle(null);
		progressDialog.setCanceledOnTouchOutside(false);
		// Closing the dialog, including the dismiss in onPause, stops configuration and the timer,
		// so nothing keeps sending after the user leaves.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (wifi_ssid_et != null) {
					wifi_ssid_et.setText(ConnectionState.getInstance(WifiAPSettingActivity.this).getSsid());
				}
				StopConfigure();
				if (timer != null) {
					timer.cancel();
					cur = 0;
				}
			}
		});
		HiTools.dip2px(this, 0);
		HiTools.dip2px(this, 90);
		prs_loading = customView.findViewById(R.id.wifi_progressbar);
		prs_loading.setEnabled(false);
		wifi_rate = customView.findViewById(R.id.wifi_rate);
		wifi_rate_2 = customView.findViewById(R.id.wifi_rate_2);

		CheckBox cb_wifi_one_key = customView.findViewById(R.id.cb_wifi_one_key);
		// Checked stops sound-wave sending and unchecked restarts it, flipping isSoundWave to
		// match so StopConfigure acts correctly.
		cb_wifi_one_key.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					isSoundWave = false;
					sv.stopSinVoice();
				} else {
					isSoundWave = true;
					sv.startSinVoice();
				}

			}
		});

		progressDialog.show();

		showingProgress();
	}


	/**
	 * 弹出进度对话框
	 */
	private void showingProgress() {
		prs_loading.setMax(100);
		prs_loading.setProgress(0);
		timer.start();
	}


	//判断当前连接的wifi是否为设备热点，是则保存并连接设备
	private void checkAp() {

		if (apSsid != null && apSsid.equalsIgnoreCase(ConnectionState.getInstance(this).getSsid())) {
			showAlert("has linked camera ap", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					StopConfigure();

					timer.cancel();

					saveCamera();
					mCamera.connect();

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("type", 1);
					bundle.putString("uid", uid);
					intent.putExtras(bundle);// 设置bundle
					setResult(RESULT_OK, intent);
					finish();
				}
			}, false);

		}
	}

	//从二维码扫描界面返回，获取camera的uid
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String strUid = data.getExtras().getString("uid");
			// A uid has the form of the placeholder, 4+1+6+1+5 = 17 characters. Other lengths, or no
			// dash, are rejected and the default uid stays.
			if (strUid.isEmpty() || strUid.trim().length() != 17 || !strUid.contains("-")) {
				HiToast.showToast(this, "uid error");
			} else {
				uid = strUid;
				if (!"0000-000000-00000".equals(uid)) {
					apSsid = "IPCAM-" + uid.split("-")[1];
					checkAp();
				}
			}
			HiLog.v("onActivityResult uid" + strUid);
		} else {
			// A cancelled scan closes this activity too.
			finish();
		}
	}

	//保存camera到list中并发送广播
	private int saveCamera() {
			int retVal = 0;
		if (mCamera == null) {
			
			
			mCamera = new TwsCamera(getString(R.string.camera), uid, "admin", "admin");

		}
		boolean exist = false;

		for (MyCamera camera : HiDataValue.CameraList()) {
			if (mCamera.getUid().equalsIgnoreCase(camera.getUid())) {
				exist = true;
				mCamera = camera;
				mCamera.updateInDatabase(this);
				break;
			}
		}

		if (!exist) {
			mCamera.saveInDatabase(this);
			mCamera.saveInCameraList();
			retVal = 1;
			Intent mIntent = new Intent();
			mIntent.setAction("camera_init_end");
			// The "camera_init_end" broadcast is sent only for newly added cameras.
			sendBroadcast(mIntent);
		}
		return retVal;
	}

	
	//连接设备
	private void connectCamera(String strUid) {
		// Reuses a listed camera with the same uid: states 2 and 4 are disconnected first, and any
		// other state gets password "admin" before reconnecting.
		for (MyCamera camera : HiDataValue.CameraList()) {

			if (strUid.equalsIgnoreCase(camera.getUid())) {
				mCamera = camera;

				if (mCamera.getConnectState() != 2
						&& mCamera.getConnectState() != 4) {
					mCamera.setPassword("admin");
				} else {
					mCamera.disconnect();
				}
				break;
			}
		}

		// Also covers an mCamera left from a different uid, because equals here is case-sensitive
		// while the search above ignores case.
		if (mCamera == null || !mCamera.getUid().equals(strUid)) {
			// 说明为新添加进来的camera
			mCamera = new TwsCamera(getString(R.string.camera), strUid, "admin", "admin");
		}
		mCamera.setReconnectTimes(100);
		mCamera.connect();
		mCamera.registerIOSessionListener(this);
	}

	@Override
	public void receiveIOCtrlData(HiCamera camera, int type, byte[] data, int status) {

	}

	@Override
	public void receiveSessionState(HiCamera camera, int state) {

		// Session states are forwarded to the handler so the camera checks and saving run on its
		// thread.
		Message msg = handler.obtainMessage();
		msg.what = -1879048191;
		msg.arg1 = state;
		msg.obj = camera;
		handler.sendMessage(msg);

	}

	
	@Override
	public void onPause() {
		super.onPause();
			// Dismissing here triggers the dismiss listener, which stops configuration and the
			// timer.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

			
		if (broadcast != null) {
			unregisterReceiver(broadcast);
		}
		ConnectionState.getInstance(this).unregisterIOSessionListener(this);
		if (mCamera != null)
			mCamera.unregisterIOSessionListener(this);
	}

	/**
	 * 开始配置WiFi
	 */
	public void StartConfigure() {

		// Connecting starts before sending so session states can arrive while the camera joins the
		// network.
		connectCamera(uid);

		// 配置WiFi。
		if (!isConfiguringWifi) {
			HiSmartWifiSet.HiStartSmartConnection(wifi_ssid_et.getText().toString(), psw_wifi_et.getText().toString(),
					(byte) 4);
			isConfiguringWifi = true;
		}

		if (!isSoundWave) {
			sv = new HiSinVoiceData(WifiAPSettingActivity.this, wifi_ssid_et.getText().toString(),
					psw_wifi_et.getText().toString());
			sv.startSinVoice();
			isSoundWave = true;

		}
	}

	/**
	 * 停止配置WiFi
	 */
	public void StopConfigure() {

		// Only a camera in connect state 1 is disconnected; other states are left as they are.
		if (mCamera != null && mCamera.getConnectState() == 1) {
			mCamera.disconnect();
		}

		// 停止配置WIFI
		if (isConfiguringWifi) {
			HiSmartWifiSet.HiStopSmartConnection();
			isConfiguringWifi = false;
		}

		// 关闭声波
		if (isSoundWave) {
			if (sv != null) {
				sv.stopSinVoice();
			}
			isSoundWave = false;
		}

	}



	@Override
	public void onResume() {
		super.onResume();
	}


	
	@Override
	public void receiveNetworkType(int networkType) {
		// Runs on every reported network change.
		checkWifiResult();
	}
	
	/**
	 * Runs the hotspot check first, refreshes the SSID field only when neither smart connection
	 * nor sound-wave sending is active, and shows the same reasons as seekBarDialog as toasts.
	 * Returns true only when the network is supported.
	 */
	private boolean checkWifiResult() {
		boolean result = false;
		
		checkAp();
		
		if (!isConfiguringWifi && !isSoundWave) {
			if (wifi_ssid_et != null) {
				wifi_ssid_et.setText(ConnectionState.getInstance(this).getSsid());
			}
		}

		if (!ConnectionState.getInstance(this).isSupportedWifi()) {
			if (!ConnectionState.getInstance(this).isWifiConnected()) {
				HiToast.showToast(this, getString(R.string.connect_to_WIFI_first));
			} else if (!ConnectionState.getInstance(this).isSupportedSsid()) {
				HiToast.showToast(this, String.format(getString(R.string.tips_wifi_ssid_supportchar),
						ConnectionState.getInstance(this).getNotSupportedChar(
								ConnectionState.getInstance(this).getSsid())));
			} else if (!ConnectionState.getInstance(this).is24GWifi()) {
				HiToast.showToast(this, getString(R.string.tips_wifi_onlysupport_24g));
			} else if (!ConnectionState.getInstance(this).isWpa()) {
				HiToast.showToast(this, getString(R.string.tips_wifi_onlysupport_wpa));
			}
		} else {
			result = true;
		}

		return result;
	}
}
