/*
 * Drives the app's start-up under AppRunner and checks what the host and the native side receive.
 * Each test begins with Host.prepare, which installs Play Services, binds billing and starts
 * recording lines sent to native code. Tests then launch the main activity, the update screen or
 * broadcasts, and assert through Robolectric shadows and Host.sentToNative. Some tests remove or
 * disable the Play Services package first, to steer start-up down its fallback path.
 */
package jp.co.brasatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;

import jp.co.brasatra.libplatformmisc.GooglePlayServicesUpdateActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tordetix.continental.libappdelegate.LibAppDelegateInvoke;
import tordetix.continental.libplatformmisc.PlatformMiscInvoke;

@RunWith(AppRunner.class)
public class AppStartTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
    }

    /**
     * Reads the first FirebaseApp registered for the application, so start-up must already have
     * initialised one; an empty list would fail at get(0).
     */
    @Test
    public void applicationSetsFirebaseUpFromResourcesAndHandsTheTokenOn() {
        FirebaseApp firebase = FirebaseApp.getApps(app).get(0);
        assertEquals(app.getString(R.string.google_api_key), firebase.getOptions().getApiKey());
        assertEquals(app.getString(R.string.google_app_id), firebase.getOptions().getApplicationId());
        assertEquals(app.getString(R.string.gcm_defaultSenderId), firebase.getOptions().getGcmSenderId());
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                PlatformMiscInvoke.getRemoteNotificationRegistrationIDC2J());
    }

    @Test
    public void mainScreenSetsUpBillingChannelPermissionGlViewAndSendsLaunchUri() {
        // The VIEW intent's data must reach native code unchanged through launchWidthURIScheme.
        castleanddragon activity = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cad://open?id=1")));

        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // A non-empty set of bound connections shows that the activity bound the billing service
        // registered by Host.bindBilling.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        // contains walks the whole decor view tree, because the GL view can sit at any depth.
        assertTrue(contains(activity.getWindow().getDecorView(), Cocos2dxGLSurfaceView.class));
        assertTrue(Host.sentToNative("launchWidthURIScheme", "cad://open?id=1"));
        // onResume is sent as well, because Host.launch drives the activity through resume.
        assertTrue(Host.sentToNative("onResume"));
    }

    @Test
    public void withoutPlayServicesTheUpdateScreenOpensAndStartUpIsSkipped() {
        // Deleting the package after prepare makes the availability check fail, so the activity
        // hands off to the update screen.
        shadowOf(app.getPackageManager()).deletePackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
        castleanddragon activity = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("cad://open")));

        assertEquals(GooglePlayServicesUpdateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // An empty set of bindings and no URI line show that the rest of start-up was skipped once
        // the activity started finishing.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(Host.sentToNative("launchWidthURIScheme"));
    }

    @Test
    public void updateScreenShowsTheErrorDialogThenReturnsToTheGameOnceServicesExist() throws Exception {
        // Disables the installed package rather than deleting it; in this state the update screen
        // is expected to show its error dialog.
        setPlayServicesEnabled(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        ActivityController<GooglePlayServicesUpdateActivity> update =
                Robolectric.buildActivity(GooglePlayServicesUpdateActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancelling the dialog and then idling the main looper lets the cancel callback run, and
        // that callback is expected to finish the update screen.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(update.get().isFinishing());

        setPlayServicesEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        update = Robolectric.buildActivity(GooglePlayServicesUpdateActivity.class).setup();
        assertEquals(castleanddragon.class.getName(),
                shadowOf(update.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(update.get().isFinishing());
    }

    @Test
    public void lifecycleSignInAndUriSchemeBroadcastReachNative() {
        ActivityController<castleanddragon> controller = Robolectric.buildActivity(castleanddragon.class).setup();
        // The NOTIFICATION broadcasts below are sent while the activity is paused, and they must
        // still reach native code.
        controller.pause();

        app.sendBroadcast(new Intent(app.getPackageName() + ".NOTIFICATION")
                .putExtra("name", "urischeme").putExtra("param1", "cad://gift"));
        // Only a broadcast whose name extra is urischeme is forwarded; this one has another name,
        // so its URI must not appear.
        app.sendBroadcast(new Intent(app.getPackageName() + ".NOTIFICATION")
                .putExtra("name", "other").putExtra("param1", "cad://ignored"));
        // Sign-in is expected to fail here and report onSignInFailed to native code, leaving
        // isSignedInC2J false.
        LibAppDelegateInvoke.beginUserInitiatedSignInC2J();

        assertTrue(Host.sentToNative("onPause"));
        assertTrue(Host.sentToNative("launchWidthURIScheme", "cad://gift"));
        assertFalse(Host.sentToNative("cad://ignored"));
        assertTrue(Host.sentToNative("onSignInFailed"));
        assertFalse(LibAppDelegateInvoke.isSignedInC2J());

        // After destroy, a urischeme broadcast must no longer be forwarded, so the activity's
        // receiver has to be gone by this point.
        controller.stop().destroy();
        app.sendBroadcast(new Intent(app.getPackageName() + ".NOTIFICATION")
                .putExtra("name", "urischeme").putExtra("param1", "cad://stale"));
        assertFalse(Host.sentToNative("cad://stale"));
    }

    @Test
    public void uriSchemeOpensTheEntryActivityDeclaredInTheManifest() throws Exception {
        // Builds the URI from the scheme string resource, so the check follows the scheme the app
        // declares rather than a fixed one.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.scheme) + "://open"));
        ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(IntentReceiveActivity.class.getName(), info.activityInfo.name);
        // Its body is the protector's native code; here its loader runs in the static block.
        assertNotNull(Class.forName(info.activityInfo.name, true, getClass().getClassLoader()));
    }

    /**
     * Changes the enabled state of the Play Services package that Host.prepare installed, without
     * removing the package.
     */
    private void setPlayServicesEnabled(int state) {
        app.getPackageManager().setApplicationEnabledSetting(
                GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, state, 0);
    }

    /**
     * Depth-first search: returns true if the view or any of its descendants is an instance of
     * type, and false for a leaf that does not match.
     */
    private static boolean contains(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (contains(group.getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
