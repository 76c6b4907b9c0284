/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification built from its
 * data map. The title is the app name, the body is the "message" entry, and the id comes from
 * "notification_id"; tapping the notification opens castleanddragon. After posting, the "custom"
 * entry is forwarded to native code on the Cocos2d-x GL thread, but only while the app delegate
 * context and the GL view both exist. A refreshed registration token is passed on to
 * PlatformMiscInvoke.
 */
package jp.co.brasatra.libremotenotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import tordetix.continental.libappdelegate.LibAppDelegateActivity;
import tordetix.continental.libappdelegate.LibAppDelegateInvoke;
import tordetix.continental.libplatformmisc.PlatformMiscInvoke;

import java.util.Map;

import jp.co.brasatra.R;
import jp.co.brasatra.castleanddragon;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MyFirebaseMessagingService extends FirebaseMessagingService 
{
    final static String TAG = "### MyFMS";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "--- typ:"+ remoteMessage.getMessageType());
        Log.d(TAG, "--- id:"+ remoteMessage.getMessageId());
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "--- data:"+ data);

        Context context = getApplicationContext();

        // Stays empty, so the notification has an empty title, when no application context is
        // returned.
        String app_name = "";
        if(context != null)
            app_name = context.getString(R.string.app_name);

        String message = data.get("message");
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

        //--- ID
        int notification_id = 0;
        // If "notification_id" is missing or not an integer, parseInt throws and the id stays 0.
        // Notifications with the same id replace each other, so two messages without an id end up
        // as one notification.
        try {
            String notification_id_str = data.get("notification_id");
            notification_id = Integer.parseInt(notification_id_str);
        }catch(Exception e){
            Log.d(TAG, "Exception : " + e);
        }

        //--- オプション
        Intent intent = new Intent(this, castleanddragon.class);
        // From Android 12 (S) a PendingIntent must state whether it is mutable, so FLAG_MUTABLE is
        // added there. FLAG_UPDATE_CURRENT reuses the single PendingIntent with request code 0 and
        // updates it instead of creating a new one.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, flag);

        NotificationCompat.Builder notificationBuilder;
        // Notification channels exist only from Android 8.0 (O). Below O the builder gets no
        // channel; from O on, it gets the channel id from resources so the notification is posted
        // to that channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //--- Generate notificatin
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(app_name)                              //--- 大見出し
                    .setSmallIcon(R.drawable.icon_s)                              //--- 小アイコン
                    .setLargeIcon( icon )                                   //--- 対応アイコン
                    .setAutoCancel(true)                                    //--- タッチしてKILL
                    .setContentIntent(pendingIntent)                        //--- プッシュ起動時のオプション
                    .setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message)) //--- 長文表示
                    .setContentText(message)
            ;
            if(message != null)
                notificationBuilder.setTicker(message);                       //--- プッシュ時の流れ表示
        }
        else {
            //--- Generate notificatin
            String channelId = getString(R.string.default_notification_channel_id);

            notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(app_name)                              //--- 大見出し
                    .setSmallIcon(R.drawable.icon_s)                              //--- 小アイコン
                    .setLargeIcon( icon )                                   //--- 対応アイコン
                    .setAutoCancel(true)                                    //--- タッチしてKILL
                    .setContentIntent(pendingIntent)                        //--- プッシュ起動時のオプション
                    .setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message)) //--- 長文表示
                    .setContentText(message)
                    .setChannelId(channelId)
            ;
            if(message != null)
                notificationBuilder.setTicker(message);                       //--- プッシュ時の流れ表示
        }

        //--- 表示
        NotificationManager manager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing is posted, and the payload is not forwarded to
        // native code either.
        if (manager == null)
            return;

        manager.notify( notification_id, notificationBuilder.build() );

        // Forwarding needs both the app delegate context and a live GL view; if either is missing,
        // the message produces only the notification.
        if(LibAppDelegateActivity.getContext() != null) {
            String custom = data.get("custom");

            if (Cocos2dxGLSurfaceView.getInstance() != null) {
                // The local class copies the custom string so the runnable can carry it to the GL
                // thread. The value is null when the payload has no "custom" entry.
                class MyRunnable implements Runnable {
                    private String mCustomStr;

                    MyRunnable(String custom) {
                        mCustomStr = custom;
                    }

                    @Override
                    public void run() {
                        LibAppDelegateInvoke.sendMessageStringJ2CByLibAppNotification(
                                "kAppNotificationRemote", mCustomStr);
                    }
                }

                // queueEvent runs the runnable on the GL rendering thread, and the native call is
                // made from there.
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new MyRunnable(custom));
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);

        // Runs when Firebase issues a new token, for example on first start or after a token
        // rotation, so the native side always receives the current token.
        PlatformMiscInvoke.setRemoteNotificationRegistrationID(token);
    }
}
