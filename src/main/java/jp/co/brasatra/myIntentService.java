/*
 * Runs an IntentService whose only job is to put itself in the foreground: onHandleIntent does
 * nothing, and onCreate posts a bare notification through startForeground. On Android 8 and later,
 * start uses startForegroundService, which requires the service to call startForeground soon after
 * it starts, so onCreate does this before any intent is handled.
 */
package jp.co.brasatra;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class myIntentService extends IntentService {
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public myIntentService() {
        super("myIntentService");
    }

    public static void start(Context context) {
        Log.d("########### myIntentService", "Start!!");
        Intent intent = new Intent(context, myIntentService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("########### myIntentService", "startForegroundService");
            context.startForegroundService(intent);
            return;
        }
        Log.d("########### myIntentService", "startService");
        context.startService(intent);
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, myIntentService.class));
    }

    @Override
    public void onCreate() {
        Notification.Builder builder;
        Log.d("########### myIntentService", "onCreate");
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id));
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        Log.d("########### myIntentService", "startForeground");
        // Uses notification id 1. The IntentService stops itself once its queued intents are
        // handled, and stopping removes the foreground notification.
        startForeground(1, builder.build());
    }
}
