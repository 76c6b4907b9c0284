/*
 * Stateless helpers that read device, app and package data from the Android framework and compute
 * the SDK's file locations and server endpoint URIs. The directory helpers nest: the
 * upload-pending and session-recovery directories are both children of directoryReproRoot, which
 * sits under the app's private files dir. Each endpoint method starts from Environment.reproServer
 * and appends one fixed encoded path, so changing the base server moves every endpoint together.
 * The path helpers only build File objects and create nothing on disk.
 */
package io.repro.android;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class Static {

    /**
     * Returns true only when the package manager reports a non-empty installer package name; a
     * null or empty name, as with an install that records no installer, gives false.
     */
    public static boolean isProductionEnvironment(Application application) {
        PackageManager pm = application.getPackageManager();
        String installerName = pm.getInstallerPackageName(application.getApplicationInfo().packageName);

        return !(installerName == null || installerName.isEmpty());
    }

    /**
     * Joins manufacturer and model with a comma, using placeholders for null Build fields, and
     * appends ",emulator" when Build.PRODUCT contains "sdk"; for example manufacturer M, model X
     * and product "sdk_phone" give "M,X,emulator".
     */
    public static String device() {

        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "UNKNOWN_MANUFACTURER";
        String model = Build.MODEL != null ? Build.MODEL : "UNKNOWN_MODEL";

        String result = manufacturer + "," + model;

        if (Build.PRODUCT != null && Build.PRODUCT.contains("sdk")) {
            result += ",emulator";
        }

        return result;
    }

    public static String osVersionString() {
        return Build.VERSION.RELEASE;
    }

    public static String bundleId(Application application) {
        return application.getApplicationInfo().packageName;
    }

    public static String locale(Application application) {
        // A null application yields an empty string instead of throwing.
        if (application == null) return "";

        return application.getResources().getConfiguration().locale.toString();
    }

    /**
     * Upper bound on the returned version name length; longer names are cut to exactly this many
     * characters.
     */
    private static final int APP_VERSION_LENGTH_MAX = 32;

    /**
     * Returns the app's versionName capped at APP_VERSION_LENGTH_MAX. A missing package or a null
     * versionName both log and return an empty string, and a 40-character name returns its first
     * 32 characters after logging both forms.
     */
    public static String trimmedAppVersion(Application application) {
        String versionName;
        try {
            versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.Assert("App versionName was not found", e);
            return "";
        }

        if (versionName == null) {
            L.Warn("Empty app version name! The version name of the app can't be empty. Please confirm your build.gradle config file.");
            return "";
        } else if (versionName.length() > APP_VERSION_LENGTH_MAX) {
            String trimmed = versionName.substring(0, APP_VERSION_LENGTH_MAX);
            L.Error("Too long app version name: The app version name must be shorter than " + APP_VERSION_LENGTH_MAX + " characters. It is trimmed to fit within " + APP_VERSION_LENGTH_MAX + " characters.\n"
                    + "original: '" + versionName + "'\n"
                    + "trimmed:  '" + trimmed + "'");
            return trimmed;
        }

        return versionName;
    }

    public static String reproVersion() {
        return "5.22.0";
    }

    /**
     * Name of the SDK's root folder inside the app files dir; every SDK directory below is derived
     * from it.
     */
    public static final String SDK_FILES_DIR = "io.repro.root";

    public static File applicationFilesDir(Application application) {
        return application.getFilesDir();
    }

    public static File directoryReproRoot(Application application) {
        return new File(applicationFilesDir(application), SDK_FILES_DIR);
    }

    public static File directoryUploadPending(Application application) {
        return new File(directoryReproRoot(application), "upload_pending");
    }

    public static File directorySessionRecovery(Application application) {
        return new File(directoryReproRoot(application), "session_recovery");
    }

    public static String fileName_RecoveryMetadata() {
        return "recovery_metadata.arc";
    }

    public static String fileName_RecoveryContext() {
        return "recovery_context.arc";
    }

    /**
     * appendEncodedPath adds the segment text as-is without re-encoding it, so each fixed path
     * here must already be valid URI path text.
     */
    public static Uri endpoint_configuration() {
        return Environment.reproServer.buildUpon().appendEncodedPath("v1/insights/config").build();
    }

    public static Uri endpoint_chunks() {
        return Environment.reproServer.buildUpon().appendEncodedPath("v2/internal/event-chunks").build();
    }

    public static Uri endpoint_logs() {
        return Environment.reproServer.buildUpon().appendEncodedPath("v2/internal/sdk/logs").build();
    }

    public static Uri endpoint_crashReports() {
        return Environment.reproServer.buildUpon().appendEncodedPath("v2/internal/sdk/crash-logs").build();
    }

    public static Uri endpoint_messageList() {
        return Environment.reproServer.buildUpon().appendEncodedPath("v3/internal/in_app_messages").build();
    }

    public static Uri endpoint_htmlMessageRequest() {
        return Environment.reproServer.buildUpon().appendEncodedPath("v1/internal/native/message").build();
    }

    public static Uri endpoint_htmlMessageForwarder() {
        return Environment.reproServer.buildUpon().appendEncodedPath("v1/internal/native/forwarder").build();
    }

    public static Uri endpoint_newsfeeds() {
        return Environment.reproServer.buildUpon().appendEncodedPath("v1/newsfeeds").build();
    }

}
