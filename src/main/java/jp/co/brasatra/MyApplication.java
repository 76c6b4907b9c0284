/*
 * Makes sure a default FirebaseApp exists when the app starts, building its options from string
 * resources only if none is registered yet. Then it reads the Firebase instance ID token and hands
 * it to the platform library as the remote-notification registration ID, so Firebase setup must
 * come before the token lookup.
 */
package jp.co.brasatra;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import tordetix.continental.libplatformmisc.PlatformMiscInvoke;

import java.util.List;

public class MyApplication extends Application {

    static final String TAG = "### MyApplication";

    // onCreate
    // _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "### onCreate");

        /* 遠隔通知の準備 */

        //=========================================================//
        // 下記リソース項目を使用する
        //=========================================================//
        // google_api_key
        // google_app_id  // project_idではないので注意
        // gcm_defaultSenderId
        //=========================================================//

        // Check if FirebaseApp has been initialized
        List<FirebaseApp> apps = FirebaseApp.getApps(this);
        // An already registered app is reused as is, so its options are never replaced here.
        if (apps.isEmpty()) {
        	String apikey = getResources().getString(R.string.google_api_key);
    		String appid = getResources().getString(R.string.google_app_id);
    		String sender = getResources().getString(R.string.gcm_defaultSenderId);
    		FirebaseOptions options = new FirebaseOptions.Builder()
    				.setApiKey(apikey)
    				.setApplicationId(appid)
    				.setGcmSenderId(sender)
    				.build();
            
            // Initialize FirebaseApp
            FirebaseApp.initializeApp(this, options);
        }
    	
		/* 遠隔通知の準備 */

        // Firebaseの初期化/設定/InstanceID取得/登録系
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        // Returning here means the platform library gets no registration ID at all.
        if (firebaseInstanceId == null) {
            return;
        }
        // The token can be null if none has been issued yet.
        String token = firebaseInstanceId.getToken();
        
        // トークン自体はログに出さない
        Log.d(TAG, "Token: " + (token != null ? "<redacted>" : "null"));

        // The token is forwarded even when null.
        PlatformMiscInvoke.setRemoteNotificationRegistrationID(token);
        
    }


}
