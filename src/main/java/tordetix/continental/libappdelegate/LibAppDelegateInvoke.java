/*
 * Static bridge between the Java activity and native code. appLaunchingWithOptions inspects the
 * launch intent and forwards a local-notification payload and any URI data to native code. The C2J
 * methods, called from native code, act on the activity stored by LibAppDelegateActivity.onCreate,
 * so they need that call to have happened first. The J2C methods are native and are implemented in
 * the native library.
 */
package tordetix.continental.libappdelegate;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class LibAppDelegateInvoke {
    static final String TAG = "### LibAppDelegateInvoke";

    public static void appLaunchingWithOptions(Intent intent) {
        Log.v(TAG, "appLaunchingWithOptions");
        launchWidthLocalNotification(intent);
    }

    private static void launchWidthLocalNotification(Intent intent) {
        // A missing extra reads as 0, and only a positive id counts as a notification launch, so
        // an intent without the extra forwards nothing here.
        int notificationId = intent.getIntExtra("LocalNotificationReceiver.notificationId", 0);
        String paramJsonString = intent.getStringExtra("LocalNotificationReceiver.paramJsonString");

        Log.v(TAG, "launchWidthLocalNotification : " + notificationId + ", " + paramJsonString);

        if (notificationId > 0) {
            sendMessageStringJ2C("launchWidthLocalNotification", paramJsonString);
        }

        // This check is independent of the notification one, so a single intent can send both
        // messages.
        Uri uri = intent.getData();
        if (uri != null) {
            sendMessageStringJ2C("launchWidthURIScheme", uri.toString());
        }
    }

    /**
     * From C++
     */
    public static void beginUserInitiatedSignInC2J() {
        // getContext returns a Context, so it must be the LibAppDelegateActivity set in onCreate.
        // Before that it is null and the call below fails.
        LibAppDelegateActivity activity = (LibAppDelegateActivity) LibAppDelegateActivity.getContext();
        activity.beginUserInitiatedSignIn();
    }
    
    /**
     * From C++
     */
    public static void signOutC2J() {
        LibAppDelegateActivity activity = (LibAppDelegateActivity) LibAppDelegateActivity.getContext();
        activity.signOut();
    }
    
    /**
     * From C++
     */
    public static boolean isSignedInC2J() {
        LibAppDelegateActivity activity = (LibAppDelegateActivity) LibAppDelegateActivity.getContext();
        return activity.isSignedIn();
    }
    
    public static void hello(String hogehoge) {
        Log.d(TAG, "HELLO : " + hogehoge);
    }    

    public static native void sendMessageDoubleJ2C(String m_name, double m_value);

    public static native void sendMessageJ2C(String m_name);

    public static native void sendMessageStringJ2C(String m_name, String m_value);

    public static native void sendMessageStringJ2CByLibAppNotification(String m_name, String m_value);
}
