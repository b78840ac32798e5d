/*
 * Robolectric tests that drive WifiAPSettingActivity through its Wi-Fi setup flow. The Wi-Fi the
 * phone sees is set through the ConnectivityManager and WifiManager shadows, the installation type
 * is written to shared preferences before each activity is built, and dialogs are read and clicked
 * through ShadowAlertDialog. Because the main looper is paused, tests advance it with idle and
 * poll with short real sleeps for results from other threads. The camera list, HiSmartWifiSet's
 * broadcast fields and the velrevia.cameras property are static, so setup and teardown reset or
 * release them.
 */
package com.calvirio.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvirio.common.R;
import com.calvirio.common.base.TitleView;
import com.calvirio.common.bean.HiDataValue;
import com.calvirio.common.bean.MyCamera;
import com.calvirio.common.zxing.QRCodeCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velrevia.control.CameraEvents;
import com.velrevia.tools.HiSmartWifiSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WifiAPSettingActivityTest {
	static final String UID = "AAAA-123456-ABCDE";
	private ActivityController<WifiAPSettingActivity> controller;
	/**
	 * Counts AudioTrack writes reported by the shadow listener. It is atomic because the test
	 * thread reads it while the listener may run on another thread.
	 */
	private final AtomicInteger tones = new AtomicInteger();

	@Before
	public void homeWifi() {
		System.setProperty("velrevia.cameras", UID + ",admin,admin");
		// The camera list is static and would otherwise keep cameras saved by an earlier test.
		HiDataValue.CameraList().clear();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tones.incrementAndGet());
		// By default the phone is on Home at 2437 MHz, a 2.4 GHz channel, with WPA2.
		wifi("Home", 2437, "[WPA2-PSK-CCMP]");
	}

	@After
	public void leave() {
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		// Disconnects any cameras the activity saved so that their connections do not carry into
		// the next test.
		for (MyCamera camera : HiDataValue.CameraList())
			camera.disconnect();
	}

	private void wifi(String ssid, int frequency, String capabilities) {
		Application app = RuntimeEnvironment.getApplication();
		// Reports an active, connected Wi-Fi network, then sets the same SSID as the connection
		// info and as the only scan result, at -50 dBm with the given frequency and capabilities.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		WifiManager wifi = app.getSystemService(WifiManager.class);
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, -50, frequency)));
	}

	private void networkChanges(String ssid, int frequency, String capabilities) {
		wifi(ssid, frequency, capabilities);
		// The broadcast only queues receivers on the paused main looper; idle(0) runs them before
		// the caller asserts.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
	}

	private WifiAPSettingActivity open(int installationType) {
		// commit writes synchronously, so the value is in place before setup() creates, starts and
		// resumes the activity.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit()
				.putInt("wireless_installation_type", installationType).commit();
		controller = Robolectric.buildActivity(WifiAPSettingActivity.class).setup();
		return controller.get();
	}

	private static void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs every task due by then; 0 runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle(0);
	}

	/** the QR scan returns the uid, as QRCodeCaptureActivity gives it back */
	private void scanned(WifiAPSettingActivity activity, String uid) {
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("uid", uid));
		idle(0);
	}

	/** types the password, says yes, and waits until the setup has started */
	private AlertDialog startSetup(WifiAPSettingActivity activity, String password) throws Exception {
		((EditText) activity.findViewById(R.id.psw_wifi_et)).setText(password);
		activity.findViewById(R.id.setting_wifi_btn).performClick();
		// Accepts the confirmation question; the dialog shown after it is taken as the progress
		// dialog.
		click(DialogInterface.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// Polls for at most 100 rounds of 20 ms, about 2 s, idling the looper each round. It
		// returns even if broadcastSsid was never set, so callers make their own checks.
		for (int i = 0; i < 100 && HiSmartWifiSet.broadcastSsid == null; i++) {
			Thread.sleep(20);
			idle(0);
		}
		return progress;
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void opensOnASupportedWifiAndClosesOnAnother() {
		WifiAPSettingActivity activity = open(0);
		assertFalse(activity.isFinishing());
		// On Home at 2.4 GHz the activity stays open, fills the SSID field from the connection,
		// and shows the one-key title as the title view's second child.
		assertEquals("Home", ((EditText) activity.findViewById(R.id.wifi_ssid_et)).getText().toString());
		TitleView title = activity.findViewById(R.id.title_top);
		assertEquals(activity.getString(R.string.one_key_setting_wifi), ((TextView) title.getChildAt(1)).getText().toString());
		controller.destroy();

		// On 5180 MHz, a 5 GHz channel, the activity is expected to finish as soon as it opens.
		wifi("Office", 5180, "[WPA2-PSK-CCMP]");
		assertTrue(open(0).isFinishing());
	}

	@Test
	public void qrCodeScanGivesTheUidOrAnError() throws Exception {
		WifiAPSettingActivity activity = open(1);
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(QRCodeCaptureActivity.class.getName(), scan.getComponent().getClassName());

		// The camera permission is granted and the preview surface callbacks are fired by hand, so
		// that the capture activity opens its camera; the private camera field is then read to
		// reach its shadow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		QRCodeCaptureActivity capture = Robolectric.buildActivity(QRCodeCaptureActivity.class, scan).setup().get();
		SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		Field field = QRCodeCaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode(UID, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame is a full-size Y plane plus half as many chroma bytes, so 640x480 gives
		// 307200 + 153600 = 460800. Chroma is set to a neutral 128, and luma is 0 for dark modules
		// and 255 for light ones.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
		// One frame is expected to be decoded and to finish the scanner with the uid as its
		// result.
		shadowOf(camera).invokePreviewCallback(nv21);
		assertTrue(capture.isFinishing());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals(UID, result.getStringExtra("uid"));

		// With the phone on an open IPCAM hotspot, delivering the scan result is expected to bring
		// up the linked-hotspot alert.
		networkChanges("IPCAM-123456", 2437, "[ESS]");
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
		idle(0);
		assertEquals("has linked camera ap", latestAlert());

		wifi("Home", 2437, "[WPA2-PSK-CCMP]");
		// A uid of the wrong form is rejected with a toast, and a cancelled scan closes the
		// activity.
		scanned(open(1), "AAAA-1-B");
		assertEquals("uid error", ShadowToast.getTextOfLatestToast());
		WifiAPSettingActivity cancelled = open(1);
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void theButtonAlertsThenAsksThenStartsTheSetup() throws Exception {
		WifiAPSettingActivity activity = open(0);
		activity.findViewById(R.id.setting_wifi_btn).performClick();
		assertEquals(activity.getString(R.string.tips_input_wifi_psw), latestAlert());

		((EditText) activity.findViewById(R.id.psw_wifi_et)).setText("p\u00e4ss");
		activity.findViewById(R.id.setting_wifi_btn).performClick();
		// For a password with a non-ASCII character, the message ends with that character,
		// coloured red by a span that covers only the last position.
		CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		assertTrue(message.toString().endsWith("\u00e4"));
		ForegroundColorSpan red = ((Spanned) message).getSpans(0, message.length(), ForegroundColorSpan.class)[0];
		assertEquals(Color.RED, red.getForegroundColor());
		assertEquals(message.length() - 1, ((Spanned) message).getSpanStart(red));

		((EditText) activity.findViewById(R.id.psw_wifi_et)).setText("secret12");
		activity.findViewById(R.id.setting_wifi_btn).performClick();
		assertEquals(activity.getString(R.string.tips_wifi_one_key_set), latestAlert());
		// Declining the first question leads to a second alert about resetting the camera, not to
		// the setup.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.tips_set_reset_camera), latestAlert());

		// startSetup types the password again and accepts. The SSID and password are then expected
		// in the broadcast fields, with at least two tone writes within 3 s.
		startSetup(activity, "secret12");
		assertEquals("Home", HiSmartWifiSet.broadcastSsid);
		assertEquals("secret12", HiSmartWifiSet.broadcastPwd);
		assertTrue(waitTones(3000));
	}

	private boolean waitTones(long ms) throws InterruptedException {
		// Counts from the current total, so tones written earlier do not count. The wait runs on
		// the wall clock because the looper is not idled while waiting.
		int before = tones.get();
		return CameraEvents.await(ms, () -> tones.get() >= before + 2);
	}

	@Test
	public void progressEndsWithTheCameraSavedAndReturned() throws Exception {
		WifiAPSettingActivity activity = open(1);
		scanned(activity, UID);
		AlertDialog progress = startSetup(activity, "secret12");
		// After 4.5 s of looper time, the dialog is expected to show 3 of 100 in both forms.
		idle(4500);
		assertEquals("3%", text(progress, R.id.wifi_rate));
		assertEquals("3/100", text(progress, R.id.wifi_rate_2));
		// Runs at most 200 rounds, each with 50 ms of real time and 1.5 s of looper time, so that
		// both background work and timed UI steps move forward until the activity finishes.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			idle(1500);
		}
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.tips_wirelessinstall_succeed), text(progress, R.id.text_tips_one_key_set_wifi));
		// Success returns RESULT_OK with type 1 and the uid, adds the camera to the list,
		// broadcasts camera_init_end, and stores the camera with user admin in the device table.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("type", 0));
		assertEquals(UID, shadowOf(activity).getResultIntent().getStringExtra("uid"));
		assertEquals(UID, HiDataValue.CameraList().get(0).getUid());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "camera_init_end".equals(i.getAction())));
		try (Cursor c = new MyCamera.DatabaseHelper(activity).getReadableDatabase()
				.rawQuery("SELECT username FROM device WHERE uid = ?", new String[]{UID})) {
			assertTrue(c.moveToFirst());
			assertEquals("admin", c.getString(0));
		}
	}

	@Test
	public void leavingByBackAfterTheCameraIsSavedLetsGoOfTheCamera() throws Exception {
		WifiAPSettingActivity activity = open(1);
		scanned(activity, UID);
		startSetup(activity, "secret12");
		for (int i = 0; i < 200 && HiDataValue.CameraList().isEmpty(); i++) {
			Thread.sleep(50);
			idle(0);
		}
		activity.onBackPressed();
		controller.pause().stop().destroy();
		// The test expects false here once back and destroy have run.
		assertFalse(HiDataValue.CameraList().get(0).unregisterIOSessionListener(activity));
	}

	@Test
	public void aRefusedPasswordOrNoLoginInTimeAsksToRetry() throws Exception {
		// With the camera's password set to other, setup is expected to end with the failed text
		// and a retry alert, and the activity stays open.
		System.setProperty("velrevia.cameras", UID + ",admin,other");
		WifiAPSettingActivity activity = open(1);
		scanned(activity, UID);
		AlertDialog progress = startSetup(activity, "secret12");
		for (int i = 0; i < 200 && !activity.getString(R.string.tip_onekeyconf_retry).equals(latestAlert()); i++) {
			Thread.sleep(50);
			idle(1500);
		}
		assertEquals(activity.getString(R.string.tips_wirelessinstall_failed), text(progress, R.id.text_tips_one_key_set_wifi));
		assertEquals(activity.getString(R.string.tip_onekeyconf_retry), latestAlert());
		assertFalse(activity.isFinishing());
		controller.pause().stop().destroy();

		// With no camera configured, 151 s of looper time is expected to end in the retry alert.
		System.setProperty("velrevia.cameras", "");
		activity = open(1);
		scanned(activity, UID);
		startSetup(activity, "secret12");
		idle(151000);
		assertEquals(activity.getString(R.string.tip_onekeyconf_retry), latestAlert());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void networkChangesRefreshTheSsidWarnAndFindTheCameraHotspot() {
		WifiAPSettingActivity activity = open(1);
		// A broadcast on a 2.4 GHz network refreshes the SSID field; moving to 5745 MHz, a 5 GHz
		// channel, only shows the toast about 2.4 GHz support.
		networkChanges("Cafe", 2412, "[WPA-PSK-TKIP]");
		assertEquals("Cafe", ((EditText) activity.findViewById(R.id.wifi_ssid_et)).getText().toString());
		networkChanges("Cafe5G", 5745, "[WPA2-PSK-CCMP]");
		assertEquals(activity.getString(R.string.tips_wifi_onlysupport_24g), ShadowToast.getTextOfLatestToast());

		scanned(activity, UID);
		// After a scan, joining the open IPCAM hotspot brings up the alert. Accepting it finishes
		// the activity with type 1 and the uid, and the camera is saved.
		networkChanges("IPCAM-123456", 2437, "[ESS]");
		assertEquals("has linked camera ap", latestAlert());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("type", 0));
		assertEquals(UID, shadowOf(activity).getResultIntent().getStringExtra("uid"));
		assertEquals(UID, HiDataValue.CameraList().get(0).getUid());
	}

	@Test
	public void theCheckBoxStopsTheSoundWaveAndLeavingStopsTheSetup() throws Exception {
		WifiAPSettingActivity activity = open(0);
		AlertDialog progress = startSetup(activity, "secret12");
		assertTrue(waitTones(3000));
		CheckBox mute = progress.findViewById(R.id.cb_wifi_one_key);
		// Checking the box is expected to stop the tones. The 300 ms sleep lets audio already
		// queued drain before the check that fewer than two writes arrive in 500 ms.
		mute.performClick();
		Thread.sleep(300);
		assertFalse(waitTones(500));
		mute.performClick();
		assertTrue(waitTones(3000));

		// Pausing is expected to clear broadcastSsid and stop the tones; after resume, the title's
		// first child closes the activity.
		controller.pause();
		idle(0);
		assertEquals(null, HiSmartWifiSet.broadcastSsid);
		Thread.sleep(300);
		assertFalse(waitTones(500));
		controller.resume();
		((TitleView) activity.findViewById(R.id.title_top)).getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
		assertNotNull(progress);
	}
}
