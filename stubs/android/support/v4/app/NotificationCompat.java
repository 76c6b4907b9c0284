/*
 * Stand-in for the support library's NotificationCompat: the same API as AndroidX's, whose
 * stand-in builds a real android.app.Notification, so its Builder and BigTextStyle serve here.
 */
package android.support.v4.app;

public class NotificationCompat extends androidx.core.app.NotificationCompat {
}
