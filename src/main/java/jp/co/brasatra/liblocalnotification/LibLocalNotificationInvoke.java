/*
 * Schedules and cancels one-shot local notifications through AlarmManager. Each alarm sends a
 * broadcast to LocalNotificationReceiver with the notification id and the JSON payload. The id is
 * also the PendingIntent request code, so scheduling the same id again replaces the earlier alarm,
 * and cancelling with that id finds it.
 */
package jp.co.brasatra.liblocalnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LibLocalNotificationInvoke {
    static final String TAG = "### LibLNI";
    
    public static void showLocalNotification(String paramJsonString, int secondsFromNow, int notificationId)
    {
        Log.v(TAG,"showLocalNotification "+paramJsonString+", "+secondsFromNow+", "+notificationId);
        
        Context activity = Cocos2dxActivity.getContext();
        Intent intent = new Intent(activity.getApplicationContext(),LocalNotificationReceiver.class);
        intent.putExtra("notificationId",notificationId);
        intent.putExtra("paramJsonString",paramJsonString);
        // FLAG_UPDATE_CURRENT puts the new payload into an existing PendingIntent for this id.
        // FLAG_IMMUTABLE is added on Android 12 and later, where every PendingIntent must state
        // its mutability.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // With secondsFromNow = 3600 the alarm is set one hour past the current wall-clock time;
        // RTC_WAKEUP wakes the device if it is asleep.
        calendar.add(Calendar.SECOND, secondsFromNow);
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    public static void cancxelLocalNotification(int notificationId)
    {
        Log.v(TAG,"cancelLocalNotification notificationId = "+notificationId);
        
        Context activity = Cocos2dxActivity.getContext();
        Intent intent = new Intent(activity.getApplicationContext(),LocalNotificationReceiver.class);
        intent.putExtra("notificationId",notificationId);
        // Extras are ignored when intents are compared, so the same receiver class and request
        // code are enough to match the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }
}
