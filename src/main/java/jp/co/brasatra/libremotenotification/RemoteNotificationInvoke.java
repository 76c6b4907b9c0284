/*
 * Singleton that registers the app with GCM at launch and hands the registration ID to the
 * platform layer through PlatformMiscInvoke. appLaunching must run first, since it sets the
 * context and the sender ID that the other methods use. It checks Play Services, then reads a
 * cached ID from private SharedPreferences that counts only if it was stored under the current
 * versionCode. With no usable ID, regist_id registers on an AsyncTask and then reports and stores
 * the result with the version.
 */
package jp.co.brasatra.libremotenotification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import tordetix.continental.libplatformmisc.PlatformMiscInvoke;

import java.io.IOException;

import jp.co.brasatra.R;

//----------------------------------------------------
//
// GCMクライアント
//
//----------------------------------------------------
public class RemoteNotificationInvoke {
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference key for the cached registration ID; PROPERTY_APP_VERSION is the key for the
     * versionCode stored next to it.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code for the Play Services error dialog; its result comes back to the activity's
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static final String TAG = "### RemoteNotificationInvoke";
    /**
     * GCM sender ID; empty until appLaunching reads it from resources.
     */
    private String PROJECT_ID = "";

	//--------------------------------------------------------------------
	//
	// インスタンス管理
	//
	//--------------------------------------------------------------------
    private static RemoteNotificationInvoke s_instance =  new RemoteNotificationInvoke();

    private RemoteNotificationInvoke() {
    }

    public static RemoteNotificationInvoke getInstance() {
        return s_instance;
    }

	private AsyncTask<Void, Void, String> m_registtask = null;
    private Context m_context;
    public GoogleCloudMessaging m_gcm;
    /**
     * Empty string means not registered; regist_id writes this from a background thread.
     */
    public String m_regid = "";

	//--------------------------------------------------------------------
	//
	//
	// アプリ起動時に初期化処理を行う
	//
	//
	//--------------------------------------------------------------------
    public void appLaunching (Activity activity) {
		//-----------------------------------------
		//
		// 変数初期化
		//
		//-----------------------------------------
    	m_context = activity.getApplicationContext();
    	PROJECT_ID = m_context.getString(R.string.app_id);

		//-----------------------------------------
		//
		// デバイスがGCM対応かチェック
		//
		//-----------------------------------------
        if (checkPlayServices(activity) == true) {
    		//-----------------------------------------
    		//
    		// 以前の登録IDをチェックし、登録済みなら通知に登録完了を伝える
    		//
    		//-----------------------------------------
            m_gcm = GoogleCloudMessaging.getInstance(activity);
            // An empty result means no cached ID or a stale one.
            m_regid = getRegistrationId(m_context);

            if (m_regid.equals ("") == true) {
            	regist_id();
            }
            else {
            	// A cached ID is reported again on each launch so the platform layer always
            	// receives one.
            	PlatformMiscInvoke.setRemoteNotificationRegistrationID (m_regid);
            }
        } else {
            Log.i (TAG, "Google Play Services は無効");
        }
    }

	//--------------------------------------------------------------------
	//
	// Check the device to make sure it has the Google Play Services APK.
	//
	//--------------------------------------------------------------------
    private boolean checkPlayServices(Activity activity) {
        // Relies on m_context, which appLaunching sets before calling this method.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Recoverable errors, such as missing or outdated Play Services, show a fix-it dialog;
            // either way false is returned, so this launch does not register.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "Play Service not support");
            }
            return false;
        }
        return true;
    }

	//--------------------------------------------------------------------
	//
	// Gets the current registration ID for application on GCM service.
	//
	// If result is empty, the application needs to register.
	//
	//--------------------------------------------------------------------
    private String getRegistrationId(Context context) {
        String registrationId = "";
        {
            final SharedPreferences prefs = getGCMPreferences(context);
            registrationId = prefs.getString(PROPERTY_REG_ID, "");
            Log.d(TAG, "XXX registrationId = " + registrationId);

            if (registrationId.equals ("") != true) {
                // A stored ID with no stored version reads Integer.MIN_VALUE, which in practice
                // differs from the current code and marks the ID stale.
                int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
                Log.d(TAG, "XXX registeredVersion = " + registeredVersion);

                int currentVersion = getAppVersion(context);
                Log.d(TAG, "XXX currentVersion = " + currentVersion);

                // After an app update the ID is dropped; stored version 3 against current 4
                // returns "" and forces a new registration.
                if (registeredVersion != currentVersion) {
                	registrationId = "";
                }
            }
        }
        return registrationId;
    }

	//--------------------------------------------------------------------
	//
	// @return Application's {@code SharedPreferences}.
	//
	//--------------------------------------------------------------------
    private SharedPreferences getGCMPreferences (Context context) {
        // Preferences file named after the class, "RemoteNotificationInvoke", private to this app.
        return context.getSharedPreferences(RemoteNotificationInvoke.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

	//--------------------------------------------------------------------
	//
	// @return Application's version code from the {@code PackageManager}.
	//
	//--------------------------------------------------------------------
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked exception into an unchecked one; the app's own package is looked
            // up here.
            throw new RuntimeException("package not found : "+e);
        }
    }

	//--------------------------------------------------------------------
	//
	// Stores the registration ID and the app versionCode in the application's  {@code SharedPreferences}.
	//
	//--------------------------------------------------------------------
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; here it is called from the AsyncTask's background thread.
        editor.commit();
    }

	//--------------------------------------------------------------------
	//
	// Registers the application with GCM servers asynchronously.
	//
	// Stores the registration ID and the app versionCode in the application's shared preferences.
	//
	//--------------------------------------------------------------------
    private void regist_id() {
        // Registers only while no ID is known; a nonempty m_regid makes this a no-op.
        if (m_regid.equals ("") == true) {
            m_registtask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Creates the GCM instance if appLaunching has not set it.
                    if (m_gcm == null) {
                        m_gcm = GoogleCloudMessaging.getInstance(m_context);
                    }

                    try {
                        // registerメソッドはブロックするので、AsyncTask内で行う
                        Log.d(TAG, "XXX PROJECT_ID = " + PROJECT_ID);
                        // Blocks on the network; on IOException m_regid keeps its previous value,
                        // which is still reported and stored below, and an empty stored ID leads
                        // to another registration on the next launch.
                        m_regid = m_gcm.register(PROJECT_ID);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "XXX 2 regid = " + m_regid);
                    // Called on the background thread, not the UI thread.
                    PlatformMiscInvoke.setRemoteNotificationRegistrationID (m_regid);
					storeRegistrationId (m_context, m_regid);
                    return null;
                }

                @Override
                protected void onPostExecute(String msg) {
                	// Runs on the UI thread once the background work ends, dropping the finished
                	// task.
                	m_registtask = null;
                }
            };

            // The three nulls only fill the varargs parameter; doInBackground ignores them.
            m_registtask.execute(null, null, null);
        }
    }
}
