/*
 * Checks the platform bridges that the native side calls: device and package queries, battery,
 * dialogs, clipboard, URL opening, exit and restart, sharing, and the PartyTrackInvoke and
 * GalveraInvoke plug-ins. setUp prepares the host, posts a sticky battery broadcast of 114 out of
 * 200 and launches the main activity, so every test starts with the activity resumed. Results come
 * back as return values, as started intents and alarms read from shadows, or as lines recorded by
 * Host.
 */
package jp.co.brasatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import tordetix.continental.libeveryplay.GalveraInvoke;
import tordetix.continental.libpartytrack.PartyTrackInvoke;
import tordetix.continental.libplatformmisc.PlatformMiscInvoke;
import tordetix.continental.libsocial.LibSocialInvoke;

@RunWith(AppRunner.class)
public class PlatformTest {
    private Application app;
    private castleanddragon activity;

    @Before
    public void setUp() throws Exception {
        app = Host.prepare();
        // 114 of 200 is 57 percent, the level the first battery check expects; the broadcast is
        // sticky, so it can still be read after the activity launches.
        Host.battery(app, 114, 200);
        activity = Host.launch(new Intent());
    }

    @Test
    public void deviceQueriesGiveTheHostsValues() throws Exception {
        assertEquals(android.os.Build.MODEL, new JSONObject(PlatformMiscInvoke.getDeviceInfoC2J()).getString("MODEL"));
        JSONObject info = new JSONObject(PlatformMiscInvoke.getPackageInfoC2J());
        assertEquals("jp.co.brasatra", info.getString("packageName"));
        assertEquals(BuildConfig.VERSION_NAME, info.getString("versionName"));

        float[] size = new float[2];
        PlatformMiscInvoke.getDisplaySizeC2J(size);
        assertTrue(size[0] > 0 && size[1] > 0);
        // Prefilled with nonzero values, so an all-zero result shows that the call wrote every
        // slot.
        float[] insets = {9, 9, 9, 9};
        PlatformMiscInvoke.getSafeAreaInsetsC2J(insets);
        assertArrayEquals(new float[4], insets, 0);

        assertTrue(PlatformMiscInvoke.getTotalStorageSizeC2J() >= PlatformMiscInvoke.getFreeStorageSizeC2J());
        assertEquals(Locale.getDefault().getLanguage(), PlatformMiscInvoke.getLanguageC2J());
        assertEquals(Locale.getDefault().getCountry(), PlatformMiscInvoke.getCountryC2J());
        assertEquals(Locale.getDefault().toString(), PlatformMiscInvoke.getLocaleC2J());
        // Five groups of twelve non-hyphen characters, joined by hyphens.
        assertTrue(PlatformMiscInvoke.getUUIDC2J().matches("[^-]{12}(-[^-]{12}){4}"));
        // The package name followed by a colon still counts as installed, while an unknown package
        // does not.
        assertTrue(PlatformMiscInvoke.isAppInstalled("jp.co.brasatra:"));
        assertFalse(PlatformMiscInvoke.isAppInstalled("com.example.absent"));
        assertFalse(PlatformMiscInvoke.isTabletC2J());

        assertEquals(57, PlatformMiscInvoke.getBatteryLevelC2J());
        // The new sticky broadcast replaces the old one, so 30 of 100 reads back as 30.
        Host.battery(app, 30, 100);
        assertEquals(30, PlatformMiscInvoke.getBatteryLevelC2J());
        // Fixed values in both widths; the callback line must list the long, then the int, then a
        // value that starts with 0x1122.
        assertEquals(0x11223344, PlatformMiscInvoke.endianTestGetInt());
        assertEquals(0x1122334455667788L, PlatformMiscInvoke.endianTestGetLong());
        PlatformMiscInvoke.endianTestOnCall();
        assertTrue(Host.sentToNative("endianTestOnCallJ2C(0x1122334455667788, 0x11223344, 0x1122"));
    }

    @Test
    public void alertAnswerAndClipboardReachNative() {
        PlatformMiscInvoke.alertDialogC2J("{\"title\":\"Quit?\",\"message\":\"Sure\","
                + "\"cancelButtonTitle\":\"No\",\"otherButtonTitle0\":\"Yes\"}");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getTitle());
        // Clicking the positive button must report button -1, which is the value of
        // DialogInterface.BUTTON_POSITIVE.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.sentToNative("alertDialogC2J:OnClickListener", "\"button\": -1"));

        PlatformMiscInvoke.setClipboardStringC2J("invite-42");
        PlatformMiscInvoke.getClipboardStringC2J();
        assertTrue(Host.sentToNative("getClipboardStringC2J", "invite-42"));

        // With the clip cleared, the getter must still answer, passing an empty string as the
        // value.
        app.getSystemService(ClipboardManager.class).clearPrimaryClip();
        PlatformMiscInvoke.getClipboardStringC2J();
        assertTrue(Host.sentToNative("(\"getClipboardStringC2J\", \"\")"));
    }

    @Test
    public void openUrlExitAndRestartWorkOnTheActivity() {
        PlatformMiscInvoke.openUrlC2J("https://example.com/news");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        // Restart must finish the activity and leave exactly one alarm, whose immutable
        // PendingIntent relaunches the main activity.
        PlatformMiscInvoke.restartAppC2J(3);
        assertTrue(activity.isFinishing());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        PendingIntent relaunch = alarms.getNextScheduledAlarm().operation;
        assertEquals(castleanddragon.class.getName(), shadowOf(relaunch).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(relaunch).isImmutable());
    }

    @Test
    public void exitFinishesTheActivity() {
        PlatformMiscInvoke.exitAppC2J(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareTextStartsTheShareAppsOrTheirStorePages() {
        // Only two share apps are installed; for the two left uninstalled, the call must open
        // their market details page instead.
        installApp("com.google.android.gm");
        installApp("com.twitter.android");
        LibSocialInvoke.postTextGmail("Join me", "Castle code 42");
        Intent gmail = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.gm", gmail.getPackage());
        assertEquals("Join me", gmail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Castle code 42", gmail.getStringExtra(Intent.EXTRA_TEXT));

        LibSocialInvoke.postTextMail("Join me", "Castle code 42");
        // Plain mail goes through a mailto: URI, so it needs no particular app installed.
        assertEquals("mailto:", shadowOf(app).getNextStartedActivity().getDataString());

        LibSocialInvoke.postTextTwitter("Castle code 42");
        Intent tweet = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("Castle code 42", tweet.getStringExtra(Intent.EXTRA_TEXT));

        LibSocialInvoke.postTextLine("code42");
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(app).getNextStartedActivity().getDataString());
        LibSocialInvoke.postTextFacebook("code42");
        assertEquals("market://details?id=com.facebook.katana", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void partyTrackTakesEachCall() {
        // Each of the five calls, including setDebugMode, must write one log line under the
        // PartyTrack tag.
        PartyTrackInvoke.setDebugMode(true);
        PartyTrackInvoke.launchApp(1234, "key");
        PartyTrackInvoke.sendEvent(7);
        PartyTrackInvoke.addProducts("gem_100", 1.99f, "USD", 1);
        PartyTrackInvoke.setOptionalParam("client_id", "user-1");
        assertEquals(5, ShadowLog.getLogsForTag("PartyTrack").size());
    }

    @Test
    public void galveraRecordingAndViewsCallBackToNative() {
        // Recording start, recording stop and showing the view must each call back to native code
        // through GalveraInvoke.
        GalveraInvoke.init(activity, true);
        GalveraInvoke.startRecording();
        GalveraInvoke.stopRecording();
        GalveraInvoke.showGalveraUI();
        GalveraInvoke.setUserName("Knight");
        GalveraInvoke.showView();

        assertTrue(Host.sentToNative("GalveraInvoke", "galveraRecordingStarted"));
        assertTrue(Host.sentToNative("GalveraInvoke", "galveraRecordingStopped"));
        assertTrue(Host.sentToNative("GalveraInvoke", "galveraShown"));
    }

    /**
     * Registers a bare package with the package manager shadow, so the share calls find that app
     * installed.
     */
    private void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
