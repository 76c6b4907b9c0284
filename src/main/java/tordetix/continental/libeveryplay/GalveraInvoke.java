/*
 * Wraps the Galvera recording library in static methods for the Cocos2d-x side. Each static method
 * forwards to one shared instance, and its Impl method calls Galvera. initImpl picks the
 * production or development client settings by its flag, configures Galvera with them and
 * registers that same instance as the Galvera listener. Listener callbacks are logged only in
 * develop mode, and some are passed on to native code as an event name plus a JSON or empty value,
 * by posting the native call onto the GL thread.
 */
package tordetix.continental.libeveryplay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.IGalveraListener;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////////////
//
//  GalveraInvoke
//
///////////////////////////////////////////////////////////////////////////////////////////////

public class GalveraInvoke implements IGalveraListener {
	//////////////////////////////////////////////////////////
	// プログラム共通部分定義
	//////////////////////////////////////////////////////////
	static final String TAG = "### GalveraInvoke";
	//////////////////////////////////////////////////////////
	// Everyplay用情報
	//////////////////////////////////////////////////////////
	private static String CLIENT_ID = "YOUR_CLIENT_ID";
	private static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private static String REDIRECT_URI = "https://m.galvera.com/auth";
	/**
	 * These are the development counterparts, chosen by initImpl when bDevelop is true; the two
	 * redirect values are equal, so only the client id and secret differ between the modes.
	 */
	private static String DEV_CLIENT_ID = "YOUR_DEV_CLIENT_ID";
	private static String DEV_CLIENT_SECRET = "YOUR_DEV_CLIENT_SECRET";
	private static String DEV_REDIRECT_URI = "https://m.galvera.com/auth";
	//////////////////////////////////////////////////////////
	// 基本部分 (ここから
	// インスタンスを作る(Base Cocos2dx Interface)
	// プログラム共通部分
	//////////////////////////////////////////////////////////
	private static GalveraInvoke sInstance = new GalveraInvoke();

	/**
	 * Starts true so dbglog writes even before init; initImpl overwrites it, and from then on it
	 * decides both which client settings are used and whether anything is logged.
	 */
	private boolean mbDevelop = true;

	/**
	 * The private constructor keeps sInstance, created eagerly when the class loads, as the only
	 * instance, so static calls and listener callbacks all share one mbDevelop.
	 */
	private GalveraInvoke() {

	}

	public static GalveraInvoke getInstance() {
		return sInstance;
	}

	// ネイティブ側へメッセージを送る(GLスレッドで呼ぶこと)
	public static native void sendMessageJ2C(String name, String value);

	/**
	 * Lets sendMessageJ2C be triggered from any thread by queuing it on the Cocos2d-x GL thread;
	 * the name and value are captured in the runnable, so the native call happens later, not
	 * before this method returns. The cast throws if the Cocos2d-x context is not a
	 * Cocos2dxActivity.
	 */
	public static void sendMessageJ2CAnotherThread(String name, String value) {

		Context context = Cocos2dxActivity.getContext();
		class MyRunnable implements Runnable {
			String m_name, m_value;

			MyRunnable(String name, String value) {
				m_name = name;
				m_value = value;
			}

			public void run() {
				sendMessageJ2C(m_name, m_value);
			}
		}
		((Cocos2dxActivity) context).runOnGLThread(new MyRunnable(name, value));
	}

	/////////////////////////
	// Everyplayをセットアップし、Everyplayでやる作業を開始する
	public static void init(Activity activity, boolean bDevelop) {

		// Besides configuring Galvera, this sets mbDevelop, so it also decides whether every later
		// call and callback logs.
		getInstance().initImpl(activity, bDevelop);
	}

	// EveryplayがSupportされているかをみる
	// Supportされていなければ何か異なった動き(録画などをさせない)のためにこの情報を使う
	public static boolean isSupported() {
		return getInstance().isSupportedImpl();
	}

	// ゲーム録画を開始する
	public static void startRecording() {
		getInstance().startRecordingImpl();
	}

	// ゲーム録画を停止する
	public static void stopRecording() {
		getInstance().stopRecordingImpl();
	}

	// EveryplayレコーダーUIを表示する
	public static void showView() {
		getInstance().showViewImpl();
	}

	// youtubeプレーヤーのようなEveryplayレコーダーUIを表示する
	public static void showWatchView() {
		getInstance().showWatchViewImpl();
	}

	// 有効なビデオが存在するかどうか
	public static boolean hasValidVideo() {

		return getInstance().hasValidVideoImpl();
	}

	// メインのEveryplayメニューを表示
	public static void showGalveraUI() {
		getInstance().showGalveraUIImpl();
	}

	/**
	 * Set user name for last session's user data
	 * 
	 * @param name
	 *            User name
	 */
	public static void setUserName(String name) {
		getInstance().setUserNameImpl(name);
	}

	//////////////////////////////////////////////////////////
	// 基本部分 (ここまで
	//////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////
	// APIそのものの定義
	//////////////////////////////////////////////////////////
	// Everyplayをセットアップし、Everyplayでやる作業を開始する
	public void initImpl(Activity activity, boolean bDevelop) {

		mbDevelop = bDevelop;
		// 開発用か本番用かで使用するクライアント情報を切り替える
		if (!mbDevelop) {
			Galvera.configureGalvera(CLIENT_ID, CLIENT_SECRET, REDIRECT_URI);
			dbglog("    Galvera .initImpl()");
		} else {
			Galvera.configureGalvera(DEV_CLIENT_ID, DEV_CLIENT_SECRET, DEV_REDIRECT_URI);
			dbglog("    Galvera .initImpl() with Develop");
		}
		// Configuration is applied before initGalvera. The singleton is registered as the
		// listener, so every callback below lands on this instance.
		Galvera.initGalvera(this, activity);
	}

	// EveryplayがSupportされているかをみる
	// Supportされていなければ何か異なった動き(録画などをさせない)のためにこの情報を使う
	public boolean isSupportedImpl() {
		// True only when Galvera reports both general support and recording support; if either is
		// false, the result is false.
		return Galvera.isSupported() && Galvera.isRecordingSupported();
	}

	// ゲーム録画を開始する
	public void startRecordingImpl() {
		dbglog("    GalveraInvoke.startRecording()");
		Galvera.startRecording();
	}

	// ゲーム録画を停止する
	public void stopRecordingImpl() {
		dbglog("    GalveraInvoke.stopRecording()");
		// Checks isRecording first, so a stop with no recording in progress only logs and never
		// reaches Galvera.stopRecording.
		if (Galvera.isRecording()) {
			Galvera.stopRecording();
		} else {
			dbglog("        not recording...");
		}
	}

	// 最後の録画を再生する
	public void showViewImpl() {
		Galvera.playLastRecording();
		dbglog("    GalveraInvoke.showView()");
	}

	// youtubeプレーヤーのようなEveryplayレコーダーUIを表示する(showViewと同じの)
	public void showWatchViewImpl() {
		// Goes through the static showView, which comes back to showViewImpl on the same
		// singleton, so both views play the last recording in the same way.
		showView();
	}

	// 有効なビデオが存在するかどうか
	public boolean hasValidVideoImpl() {
		return false;
	}

	// メインのEveryplayメニューを表示
	public void showGalveraUIImpl() {
		Galvera.showGalvera();
		dbglog("    GalveraInvoke.showGalveraUI()");
	}

	/**
	 * Set user name for last session's user data
	 * 
	 * @param name
	 *            User name
	 */
	public void setUserNameImpl(String name) {
		// In org.json a null value removes the key instead of storing it, so a null name merges an
		// empty object into the session data.
		JSONObject developerData = new JSONObject();
		try {
			developerData.put("username", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The merge runs even when put threw and the catch only printed the trace.
		Galvera.mergeSessionDeveloperData(developerData);
		dbglog("    GalveraInvoke.setUserNameImpl()[" + name + "]");
	}

	//////////////////////////////////////////////////////////
	// Internal
	//////////////////////////////////////////////////////////
	private void dbglog(String log) {
		// Messages are dropped entirely in production mode; the tag literal matches TAG.
		if (mbDevelop) {
			Log.d("### GalveraInvoke", log);
		}
	}

	//////////////////////////////////////////////////////////
	// EveryplayのListner部分
	// IGalveraListener
	//////////////////////////////////////////////////////////

	@Override
	public void onGalveraShown() {
		dbglog("onGalveraShown");
		// The value is empty because this event carries no data to native code.
		sendMessageJ2CAnotherThread("galveraShown", "");
	}

	@Override
	public void onGalveraHidden() {
		dbglog("onGalveraHidden");
		sendMessageJ2CAnotherThread("galveraHidden", "");
	}

	@Override
	public void onGalveraReadyForRecording(int enable) {
		// Readiness is only logged; native code receives no message for it, as with the face-cam,
		// thumbnail and account callbacks below.
		dbglog("onGalveraReadyForRecording: " + enable);

	}

	@Override
	public void onGalveraRecordingStarted() {
		dbglog("onGalveraRecordingStarted");
		sendMessageJ2CAnotherThread("galveraRecordingStarted", "");
	}

	@Override
	public void onGalveraRecordingStopped() {
		dbglog("onGalveraRecordingStopped");
		sendMessageJ2CAnotherThread("galveraRecordingStopped", "");
	}

	@Override
	public void onGalveraFaceCamSessionStarted() {
		dbglog("onGalveraFaceCamSessionStarted");

	}

	@Override
	public void onGalveraFaceCamRecordingPermission(int granted) {
		dbglog("onGalveraFaceCamRecordingPermission: " + granted);

	}

	@Override
	public void onGalveraFaceCamSessionStopped() {
		dbglog("onGalveraFaceCamSessionStopped");

	}

	@Override
	public void onGalveraUploadDidStart(int videoId) {
		dbglog("onGalveraUploadDidStart: " + videoId);
		// The JSON is built by hand: videoId 42 gives {"videoId" : 42}.
		String valueStr = "{\"videoId\" : " + videoId + "}";
		sendMessageJ2CAnotherThread("galveraUploadDidStart", valueStr);
	}

	@Override
	public void onGalveraUploadDidProgress(int videoId, double progress) {
		dbglog("onGalveraUploadDidProgress:" + videoId + ", " + progress);
		// Progress is scaled to an integer percent and truncated, not rounded: 0.567 becomes 56,
		// and 1.0 becomes 100.
		String valueStr = "{\"videoId\" : " + videoId + ",\"progress100\" : " + (int) (100 * progress) + "}";
		sendMessageJ2CAnotherThread("galveraUploadDidProgress", valueStr);
	}

	@Override
	public void onGalveraUploadDidComplete(int videoId) {
		dbglog("onGalveraUploadDidComplete: " + videoId);
		String valueStr = "{\"videoId\" : " + videoId + "}";
		sendMessageJ2CAnotherThread("galveraUploadDidComplete", valueStr);

	}

	@Override
	public void onGalveraThumbnailReadyAtTextureId(int textureId, int portraitMode) {
		// The texture id and orientation are only logged, not forwarded.
		dbglog("onGalveraThumbnailReadyAtTextureId: " + textureId + " portraitMode: " + portraitMode);
	}

	@Override
	public void onGalveraAccountDidChange() {
		// An account change is only logged; native code is not notified.
		dbglog("onGalveraAccountDidChange");

	}
}
