/*
 * Turns a fired alarm broadcast into a visible notification. It reads the id and JSON payload from
 * the intent and takes body, sound, icon and iconLevel from the JSON, keeping a default for any
 * key that is missing. It posts a notification whose tap reopens the castleanddragon activity,
 * with the same id and payload as extras. notify reuses the notification id, so a later alarm with
 * the same id replaces the one already shown.
 */
package jp.co.brasatra.liblocalnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    static final String TAG = "### LNReceiver";
    Class<?> m_nextIntentClass = jp.co.brasatra.castleanddragon.class;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Log.d(TAG,"LocalNotificationReceiver.onReceive");
        final int    notificationId   = intent.getIntExtra("notificationId", 0);
        final String paramJsonString  = intent.getStringExtra("paramJsonString");

        // Broadcasts without a valid JSON payload are dropped and show nothing.
        if(paramJsonString == null) return;

        Intent nextIntent = new Intent(context,m_nextIntentClass);
        nextIntent.putExtra("LocalNotificationReceiver.notificationId",   notificationId);
        nextIntent.putExtra("LocalNotificationReceiver.paramJsonString", paramJsonString);
        // REORDER_TO_FRONT brings an existing instance of the game activity to the front instead
        // of stacking a new one.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, and each new payload overwrites its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, nextIntent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);

        String notifyMessage = "";
        String notifySound   = "";
        int iconId = jp.co.brasatra.R.drawable.icon;
        int iconLevel = -1;
        JSONObject payloadJson = null;
        try {
            payloadJson = new JSONObject(paramJsonString);
        } catch (JSONException e) {
            Log.d(TAG,"invalid paramJsonString : " + e);
            return;
        }
        // Each key is read on its own. getString and getInt throw on a missing or mistyped key,
        // and the empty catch keeps the default. For example, {"body":"Hi"} gives message Hi, no
        // sound, the default large icon and no level.
        try { notifyMessage = payloadJson.getString("body"); }         catch (JSONException e) {}
        try { notifySound   = payloadJson.getString("sound"); }           catch (JSONException e) {}
        try { iconId        = payloadJson.getInt("icon"); }           catch (JSONException e) {}
        try { iconLevel = payloadJson.getInt("iconLevel"); }    catch (JSONException e) {}
        
 
        Notification.Builder builder  = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getString(jp.co.brasatra.R.string.default_notification_channel_id);
            builder  = new Notification.Builder(context,channelId);
        } else {
            builder  = new Notification.Builder(context);
        }
        
        if(!notifyMessage.isEmpty()) builder.setTicker(notifyMessage);

        if(!notifySound.isEmpty()) builder.setSound(Uri.parse(notifySound));

        // The default of -1 means no level; a value of 0 or more selects that level of the icon_s
        // drawable.
        if(iconLevel >= 0) {
            builder.setSmallIcon(jp.co.brasatra.R.drawable.icon_s, iconLevel);
        }
        else {
            builder.setSmallIcon(jp.co.brasatra.R.drawable.icon_s);
        }
        
        // The payload's icon value is used as a drawable resource id for the large icon only; the
        // small icon is always icon_s.
        final Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), iconId);
        builder.setLargeIcon(iconBitmap);

        builder.setContentTitle(context.getString(jp.co.brasatra.R.string.app_name));
        builder.setContentText(notifyMessage);

        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setAutoCancel(true);
        // Uses the default sound and lights, with vibration excluded. A payload sound replaces the
        // default one.
        builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE
                & (notifySound.isEmpty() ? ~0 : ~Notification.DEFAULT_SOUND));
        builder.setContentIntent(contentIntent);

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.notify(notificationId, builder.build());
    }
}
