/*
 * Hosts the cocos2d-x game view and links Android lifecycle events to the billing, payment,
 * location and platform helpers. onCreate first checks Google Play Services. When they are missing
 * it sets isFinishing, opens the update activity and finishes, and that flag then makes onCreate,
 * onCreateView and onDestroy skip billing, the battery receiver, the launch call and the process
 * kill. Otherwise it starts billing, listens for battery changes and, on Android 8 and later,
 * creates the notification channel.
 */
package jp.co.brasatra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import tordetix.continental.libappdelegate.LibAppDelegateActivity;
import tordetix.continental.libappdelegate.LibAppDelegateInvoke;
import tordetix.continental.libapppurchase.BillingManager;
import tordetix.continental.libplatformmisc.PlatformMiscInvoke;
import tordetix.continental.location.LocationServicesManagerJNIInvoke;

import jp.co.quavonex.util.Payment;

import jp.co.brasatra.libplatformmisc.GooglePlayServicesUpdateActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class castleanddragon extends LibAppDelegateActivity {
    static final String TAG = "### castleanddragonDev";
    /**
     * Set only in onCreate when Play Services are missing; it marks a launch that only redirects
     * to the update screen.
     */
    boolean isFinishing = false;

    static {
        // Loads the native game library when the class is first initialized, before any lifecycle
        // method that calls into JNI.
        System.loadLibrary("cocos2dcpp");
    }

    private void setupChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            Log.d(TAG, "通知チャンネル設定 id:" + channelId + " name:" + channelName);
            NotificationChannel defaultUpdateChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            defaultUpdateChannel.setDescription("城とドラゴン");
            defaultUpdateChannel.setLightColor(Color.GREEN);
            defaultUpdateChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(defaultUpdateChannel);
            // Request code 2 identifies this request in the permission result callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 2);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!GooglePlayServicesUpdateActivity.isGooglePlayServicesAvailable(this)) {
            Log.d(TAG, "### Google Play Services not available");
            this.isFinishing = true;
            GooglePlayServicesUpdateActivity.createActivity(this);
            finish();
        }
        // super.onCreate still runs on the finishing path, because Android requires every onCreate
        // to call it.
        super.onCreate(savedInstanceState);
        if (!this.isFinishing) {
            BillingManager.getInstance().initialize();
            // The battery broadcast is sticky, so the current level arrives at once.
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setupChannel();
            }
            Log.d(TAG, "### onCreate : savedInstanceState=" + savedInstanceState);
        }
    }

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Converts the raw level to a percentage: level 45 on scale 50 gives 45*100/50 = 90,
            // and a missing level gives -1*100/100 = -1.
            PlatformMiscInvoke.setBatteryLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
        }
    };

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Log.d(TAG, "### onCreateView");
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests an RGB565 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        if (!this.isFinishing) {
            // Sends the launch intent to the delegate only for a real session, not while the
            // activity is redirecting to the Play Services update.
            LibAppDelegateInvoke.appLaunchingWithOptions(getIntent());
        }
        return glSurfaceView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 購入ダイアログの結果は発行元へ渡し、どちらのものでもなければ既定の処理に任せる
        if (Payment.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (BillingManager.getInstance().onActivityResultReceiver(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the location permission asked for by startUpdateLocationC2J.
        LocationServicesManagerJNIInvoke.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        if (!this.isFinishing) {
            // Finalises billing and releases the battery receiver only when onCreate set them up.
            BillingManager.getInstance().finalize();
            unregisterReceiver(batteryReceiver);
        }
        super.onDestroy();
        // Ends the whole process after a normal teardown, so the next launch starts a new process
        // and loads the native library again; the redirect path skips this.
        if (!this.isFinishing) {
            Process.killProcess(Process.myPid());
        }
    }
}
