/*
 * Receives GCM intents and, for data messages, posts a system notification built from the
 * "message", "sound", "custom" and "notification_id" extras; tapping it opens the game activity.
 * Send-error and deleted messages are only logged. After notifying, if this app's package owns the
 * front task and a Cocos2d-x GL view exists, the "custom" string is queued onto the GL thread and
 * handed to native code. The wake lock held for the intent is released once handling ends.
 */
package jp.co.brasatra.libremotenotification;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import tordetix.continental.libappdelegate.LibAppDelegateInvoke;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.brasatra.R;
import jp.co.brasatra.castleanddragon;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

//----------------------------------------------------
//
// GCMのメッセージを受信するサービス
//
//----------------------------------------------------
public class GcmIntentService extends IntentService {
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	/**
	 * Carries the custom payload so it can be delivered on the Cocos2d-x render thread instead of
	 * this service's worker thread.
	 */
	class MyRunnable implements Runnable {
	    private String mCustomStr = "";

	    MyRunnable(String customStr){
	    	mCustomStr = customStr;
	    }
	    /**
	     * Runs through queueEvent on the GL thread and passes the payload to the native side under
	     * the key "kAppNotificationRemote".
	     */
	    public void run() {
	    	LibAppDelegateInvoke.sendMessageStringJ2CByLibAppNotification("kAppNotificationRemote", mCustomStr);
	    }
	}

	//--------------------------------------------------------------------
	//
	// コンストラクタ
	//
	//--------------------------------------------------------------------
    public GcmIntentService () {
        super("GcmIntentService");
    }

    public static final int NOTIFICATION_ID = 1;
    static final String TAG = "### GcmIntentService";
    /**
     * Activity that the notification's tap intent starts.
     */
    Class<?> m_nextIntentClass = castleanddragon.class;

	//--------------------------------------------------------------------
	//
	// IntentServiceで動作する受信処理
	// 受信したメッセージを通知として表示
	//
	//--------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "call onHandleIntent : " + intent);

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Empty extras skip all processing and go straight to releasing the wake lock.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG, "messageType(error): " + messageType + ",body:" + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG, "messageType(deleted): " + messageType + ",body:" + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.d(TAG, "messageType(message): " + messageType + ",body:" + extras.toString());

                Set<String> keys = extras.keySet();
                Iterator<String> iterator = keys.iterator();

                while(iterator.hasNext()){
                    String key = iterator.next();
                    // Bundle.getString yields null for values that are not strings, so such extras
                    // log as "null".
                    String value = extras.getString(key);
                    Log.d(TAG, key+" = "+value);

                }

                sendNotification(extras);
            }
        }

        // Completes the wakeful intent, releasing the wake lock held while this service worked; it
        // runs after processing for every message type.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

	//--------------------------------------------------------------------
	//
	// Notify the user about the message.
	//
	//--------------------------------------------------------------------
	private void sendNotification(Bundle extras) {
		Log.v(TAG, "sendNotification");

		//-----------------------------------------
		//
		// 変数
		//
		//-----------------------------------------
		Context context = getApplicationContext();

		Intent intent = new Intent(context, m_nextIntentClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
				        Intent.FLAG_ACTIVITY_FORWARD_RESULT);

		// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
		// each new one updating it; FLAG_IMMUTABLE is added from Android 12 (S) on, where a
		// mutability flag is required.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

		//-----------------------------------------
		//
		// extrasから受け取り出来るものを比較しながら取得
		//
		//-----------------------------------------
		String msg = extras.getString("message");
		String sound = extras.getString("sound");
		String custom = extras.getString("custom");
		int iconId = R.drawable.icon;
		// With the level fixed at -1, the level-less setSmallIcon branch below is the one taken.
		int iconLevel = -1;
		int notification_id = 0;

		try {
			// A missing extra (parseInt(null)) or a non-numeric one throws and leaves the id at 0,
			// so such notifications replace one another; "42" yields id 42.
			notification_id = Integer.parseInt(extras.getString("notification_id"));
		}
		catch (Exception e) {
			Log.d(TAG, "Exception : " + e);
		}

		// The channel id comes from resources; Android 8 and later require a channel to show the
		// notification.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setChannelId(context.getString(R.string.default_notification_channel_id));

		//-----------------------------------------
		//
		// notificationのパラメータ設定
		//
		//-----------------------------------------
		if (msg != null) {
			builder.setTicker(msg);
		}

		if (sound != null) {
			// The sound extra is taken as a URI string and used as-is.
			builder.setSound(Uri.parse(sound));
		}

		if (iconId >= 0) {
			if (iconLevel >= 0) {
				builder.setSmallIcon(iconId, iconLevel);
			}
			else {
				builder.setSmallIcon(iconId);
			}

			// The large icon is decoded from the same drawable as the small icon.
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
			builder.setLargeIcon(largeIcon);
		}

		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(msg);
		builder.setAutoCancel(true);
		// Turns on every default except vibration, for example sound and lights. A message's own
		// sound replaces the default one.
		builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE
				& (sound != null ? ~Notification.DEFAULT_SOUND : ~0));

		builder.setContentIntent(contentIntent);
		// The expanded form shows the whole message, which the collapsed single line may cut off.
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

		//-----------------------------------------
		//
		// notificationの起動
		//
		//-----------------------------------------
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already on screen replaces that notification instead of adding one.
		notificationManager.notify(notification_id, builder.build());

		//-----------------------------------------
		//
		// customパラメータからのデータをC側に通知
		//
		//-----------------------------------------
		String customStr = "";

		if (custom != null) {
			customStr = custom;
		}

        boolean bApprove = false;

        //-----------------------------------------
        //
        // アクティブなアプリか確認
        //
        //-----------------------------------------
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the one in front.
        List <ActivityManager.RunningTaskInfo> recentTasks = am.getRunningTasks(1);

        if (recentTasks != null && recentTasks.size() > 0) {
            try {
                ActivityManager.RunningTaskInfo rti = recentTasks.get( 0 );
                
                // The try turns any exception here, such as a null topActivity, into a log line,
                // leaving bApprove false.
                if (rti.topActivity.getPackageName().equals(getPackageName()) == true) {
                    Log.d(TAG, "  notification approved : " + rti.topActivity.getPackageName());
                    bApprove = true;
                }
            }
            catch (Exception e) {
            	Log.d(TAG, "  " + e);
            }
        } 

        // The custom data reaches native code only while this app is in front and the GL view
        // exists; otherwise the notification alone is shown.
        if (bApprove == true && Cocos2dxGLSurfaceView.getInstance() != null) {
			Cocos2dxGLSurfaceView.getInstance().queueEvent( new MyRunnable(customStr) );
        }
	}
}
