/*
 * Exercises local and remote notifications end to end: scheduling through AlarmManager, posting on
 * the default channel, handing payloads to native code, GCM wake-lock handling, Firebase messages
 * and tokens, and the foreground service. Tests first set the conditions the app checks, such as
 * the top task, alarms and the registration id, through Robolectric shadows. They then deliver the
 * trigger and read back posted notifications and the lines Host recorded. Where the result may
 * arrive after the call returns, tests poll with awaitNotification or Host.awaitNative instead of
 * checking once.
 */
package jp.co.brasatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Collections;

import jp.co.brasatra.liblocalnotification.LibLocalNotificationInvoke;
import jp.co.brasatra.libremotenotification.GcmIntentService;
import jp.co.brasatra.libremotenotification.MyFirebaseMessagingService;
import jp.co.brasatra.libremotenotification.RemoteNotificationInvoke;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import tordetix.continental.libplatformmisc.PlatformMiscInvoke;

@RunWith(AppRunner.class)
public class NotificationTest {
    /**
     * A media URI used as a custom sound; any notification that carries it must have DEFAULT_SOUND
     * cleared.
     */
    private static final String SOUND = "content://media/internal/audio/media/10";
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @Test
    public void localNotificationIsScheduledPostedOnAlarmAndOpensTheGame() throws Exception {
        Host.launch(new Intent());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Body and sound come as JSON, 60 is the delay checked against the trigger time below, and
        // 7 becomes the notification id.
        LibLocalNotificationInvoke.showLocalNotification("{\"body\":\"Castle ready\",\"sound\":\"" + SOUND + "\"}", 60, 7);
        LibLocalNotificationInvoke.showLocalNotification("{\"body\":\"Dragon ready\"}", 120, 8);
        // Cancelling id 8 before it fires must remove its alarm, leaving only the alarm for id 7.
        LibLocalNotificationInvoke.cancxelLocalNotification(8);

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 60 seconds ahead, with 5 seconds of slack for time spent in the test, means at least now
        // plus 55 000 ms.
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 55_000);
        // Sending the alarm's PendingIntent and then idling the looper delivers what the alarm
        // would, so the notification is posted before the checks below.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("Castle ready", shadowOf(posted).getContentText());
        assertEquals(app.getString(R.string.app_name), shadowOf(posted).getContentTitle());
        assertEquals(app.getString(R.string.default_notification_channel_id), posted.getChannelId());
        assertEquals(SOUND, posted.sound.toString());
        // If the DEFAULT_SOUND bit were set, the system would play the default sound instead of
        // the custom sound field.
        assertEquals(0, posted.defaults & Notification.DEFAULT_SOUND);

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(castleanddragon.class.getName(), tap.getComponent().getClassName());
        // Launching with the tap intent must send the stored body to native code through
        // launchWidthLocalNotification.
        Host.launch(tap);
        assertTrue(Host.sentToNative("launchWidthLocalNotification", "Castle ready"));

        // A body that is not JSON must not produce a notification for id 11 when its alarm fires.
        LibLocalNotificationInvoke.showLocalNotification("Castle ready", 60, 11);
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(11));
    }

    @Test
    public void gcmRegistrationIsCachedAndReusedOnTheNextLaunch() throws Exception {
        castleanddragon activity = Host.launch(new Intent());
        // Clears the id in PlatformMiscInvoke, so the equality checks below depend only on what
        // appLaunching hands on.
        PlatformMiscInvoke.setRemoteNotificationRegistrationID("");
        RemoteNotificationInvoke.getInstance().appLaunching(activity);
        String cached = null;
        // Polls up to 100 times at 50 ms, about five seconds, because the preference may be
        // written after appLaunching returns.
        for (int i = 0; i < 100 && (cached == null || cached.isEmpty()); i++) {
            Thread.sleep(50);
            cached = app.getSharedPreferences("RemoteNotificationInvoke", Context.MODE_PRIVATE)
                    .getString(RemoteNotificationInvoke.PROPERTY_REG_ID, null);
        }
        // The cached id must start with local: and must be the same value handed to
        // PlatformMiscInvoke.
        assertTrue(cached.startsWith("local:"));
        assertEquals(cached, PlatformMiscInvoke.getRemoteNotificationRegistrationIDC2J());

        PlatformMiscInvoke.setRemoteNotificationRegistrationID("");
        // A second launch must hand on the cached id unchanged.
        RemoteNotificationInvoke.getInstance().appLaunching(activity);
        assertEquals(cached, PlatformMiscInvoke.getRemoteNotificationRegistrationIDC2J());
    }

    @Test
    public void gcmMessageIsPostedHandedToNativeAndReleasesItsWakeLock() throws Exception {
        Host.launch(new Intent());
        // Reports the game as the top task, so the message is handled as arriving while the game
        // is in front.
        gameInFront();
        deliverGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "Raid tonight").putExtra("custom", "{\"event\":3}")
                .putExtra("notification_id", "5").putExtra("sound", SOUND));

        Notification posted = awaitNotification(5);
        assertEquals("Raid tonight", shadowOf(posted).getContentText());
        assertEquals(app.getString(R.string.default_notification_channel_id), posted.getChannelId());
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
        assertEquals(SOUND, posted.sound.toString());
        assertEquals(0, posted.defaults & Notification.DEFAULT_SOUND);
        // The custom JSON must be forwarded to native code as the kAppNotificationRemote payload.
        assertTrue(Host.awaitNative("kAppNotificationRemote", "{\"event\":3}"));
        // The service must have released the lock that deliverGcm saw held, through
        // completeWakefulIntent.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void gcmMessageWithoutCustomPayloadHandsOnAnEmptyOne() throws Exception {
        Host.launch(new Intent());
        gameInFront();
        deliverGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "Hello").putExtra("notification_id", "6"));

        assertNotNull(awaitNotification(6));
        // A missing custom extra is forwarded as an empty string, so the line ends with an empty
        // quoted argument and its closing parenthesis.
        assertTrue(Host.awaitNative("kAppNotificationRemote", "\"\")"));
    }

    @Test
    public void firebaseMessageIsPostedAndANewTokenBecomesTheRegistrationId() throws Exception {
        Host.launch(new Intent());
        ServiceController<MyFirebaseMessagingService> service =
                Robolectric.buildService(MyFirebaseMessagingService.class).create();
        // Starts the service with a MESSAGING_EVENT intent that carries the same extras as a GCM
        // message; the checks that follow run without waiting.
        service.withIntent(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("message", "Gift arrived").putExtra("notification_id", "9")
                .putExtra("custom", "gift")).startCommand(0, 1);

        Notification posted = shadowOf(notifications).getNotification(9);
        assertEquals("Gift arrived", shadowOf(posted).getContentText());
        assertEquals(app.getString(R.string.default_notification_channel_id), posted.getChannelId());
        assertTrue(Host.sentToNative("kAppNotificationRemote", "gift"));

        // A NEW_TOKEN command must replace the registration id that native code reads.
        service.withIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"))
                .startCommand(0, 2);
        assertEquals("token-2", PlatformMiscInvoke.getRemoteNotificationRegistrationIDC2J());
    }

    @Test
    public void foregroundServiceRunsOnTheNotificationChannel() {
        Host.launch(new Intent());
        // Clears services started earlier, so getNextStartedService returns the one that start
        // issues.
        shadowOf(app).clearStartedServices();
        myIntentService.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(myIntentService.class.getName(), started.getComponent().getClassName());

        myIntentService service = Robolectric.buildService(myIntentService.class, started).create().get();
        // The foreground notification's channel must already exist, and the service must still be
        // in the foreground right after create.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notifications.getNotificationChannel(foreground.getChannelId()));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    /**
     * Reports a single running task whose top activity is the game, through the ActivityManager
     * shadow.
     */
    private void gameInFront() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, castleanddragon.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /**
     * Sends the broadcast and checks that GcmIntentService was started with a wake lock held. It
     * then runs the service on that same intent, so the wake-lock id travels back to
     * completeWakefulIntent.
     */
    private void deliverGcm(Intent message) {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(message);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    /**
     * Polls up to 100 times at 50 ms, idling the looper each round, and returns null if the
     * notification never appears.
     */
    private Notification awaitNotification(int id) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(id) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(notifications).getNotification(id);
    }
}
