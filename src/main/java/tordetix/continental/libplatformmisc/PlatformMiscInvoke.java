/*
 * Exposes Android device, app and UI services to native game code through static methods ending in
 * C2J, and reports back to it through the native methods ending in J2C. Many getters return their
 * value directly. The dialog and clipboard-read calls instead post work to the UI thread of the
 * activity returned by Cocos2dxActivity.getContext(), and later deliver results through
 * sendMessageStringJ2C under a string tag. Static fields hold the battery level, the notification
 * registration ID and a cached device identifier; Java-side setters fill the first two and C2J
 * getters read them. Most methods cast that context to Activity, so it must be a live Activity
 * when they run.
 */
package tordetix.continental.libplatformmisc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformMiscInvoke {
    final static String TAG = "### PlatformMiscInvoke";

    /**
     * Returns 0 at once, before the dialog exists; the dialog is built later on the UI thread.
     * `in` is parsed as a JSON object whose keys title, message, cancelButtonTitle,
     * otherButtonTitle0 and otherButtonTitle1 are each tried in a separate try block, so a missing
     * key leaves out only that part of the dialog.
     */
    static public int alertDialogC2J(final String in)
    {
        Log.d(TAG, "alertDialogC2J " + in);
        final Context context = Cocos2dxActivity.getContext();
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.create();
                // The builder's hash code goes into every click message as the dialog's
                // identifier; the caller never receives it as a return value, since this method
                // returns 0.
                final int handle = builder.hashCode();
                final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "alertDialogC2J::onClick " + dialog.toString() + ", " + which);
                        // The click message is JSON built by hand. For example, pressing the
                        // negative (cancel) button gives which = DialogInterface.BUTTON_NEGATIVE,
                        // so the text is {"button": -2, "handle": <hash>}; positive is -1 and
                        // neutral is -3.
                        String out = "{\n";
                        out += "\t\"button\": " + which + ",\n";
                        out += "\t\"handle\": " + handle + "\n";
                        out += "}\n";
                        sendMessageStringJ2C("alertDialogC2J:OnClickListener", out);
                        // The dialog is dismissed only after the click has been sent to native
                        // code.
                        dialog.cancel();
                    }
                };
                JSONObject json = null;
                try {
                    json = new JSONObject(in);
                } catch (JSONException ex) {
                }
                try {
                    builder.setTitle(json.getString("title"));
                } catch (JSONException ex) {
                }
                try {
                    builder.setMessage(json.getString("message"));
                } catch (JSONException ex) {
                }
                try {
                    builder.setNegativeButton(json.getString("cancelButtonTitle"), dialogOnClickListener);
                } catch (JSONException ex) {
                }
                try {
                    builder.setPositiveButton(json.getString("otherButtonTitle0"), dialogOnClickListener);
                } catch (JSONException ex) {
                }
                try {
                    builder.setNeutralButton(json.getString("otherButtonTitle1"), dialogOnClickListener);
                } catch (JSONException ex) {
                }
                builder.show();
            }
        });
        return 0;
    }
    /**
     * These are JNI entry points into native code; calling one before its native library is loaded
     * throws UnsatisfiedLinkError.
     */
    static private native void sendMessageJ2C(String tag);
    static private native void sendMessageDoubleJ2C(String tag, double value);
    static private native void sendMessageStringJ2C(String tag, String value);

    /**
     * Each testC2J overload returns its argument unchanged, so a native caller can compare the
     * value it passed with the value that came back for that type.
     */
    static public void testC2J()
    {
        // nop
    }
    static public int testC2J(int value)
    {
        return value;
    }
    static public short testC2J(short value)
    {
        return value;
    }
    static public char testC2J(char value)
    {
        return value;
    }
    static public long testC2J(long value)
    {
        return value;
    }
    static public float testC2J(float value)
    {
        return value;
    }
    static public double testC2J(double value)
    {
        return value;
    }
    static public boolean testC2J(boolean value)
    {
        return value;
    }
    static public String testC2J(String value)
    {
        return value;
    }
    static public Byte testC2J(Byte value)
    {
        return value;
    }
    /**
     * System.gc() only asks the VM to collect; it may return without freeing anything.
     */
    static public void gcC2J()
    {
        System.gc();
    }

    static public int getAndroidSdkVersionC2J()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns whatever setBatteryLevel last stored, or -1 if it was never called.
     */
    static public int getBatteryLevelC2J()
    {
        return s_batteryLevel;
    }

    static public void getClipboardStringC2J()
    {
        final Context context = Cocos2dxActivity.getContext();
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The text is delivered asynchronously as a native message tagged with this
                // method's name, not as a return value. An empty clipboard sends "".
                CharSequence text = clipboard.getText();
                sendMessageStringJ2C("getClipboardStringC2J", text != null ? text.toString() : "");
            }
        });
    }

    static public String getCountryC2J()
    {
        return Locale.getDefault().getCountry();
    }

    /**
     * Every value is written as a quoted JSON string, including numeric ones such as TIME and
     * VERSION.SDK_INT, so the native side must parse numbers out of strings.
     */
    static public String getDeviceInfoC2J()
    {
        String out = "{\n";
        out += "\t\"BOARD\": \"" + Build.BOARD + "\",\n";
        out += "\t\"BOOTLOADER\": \"" + Build.BOOTLOADER + "\",\n";
        out += "\t\"BRAND\": \"" + Build.BRAND + "\",\n";
        out += "\t\"DEVICE\": \"" + Build.DEVICE + "\",\n";
        out += "\t\"DISPLAY\": \"" + Build.DISPLAY + "\",\n";
        out += "\t\"FINGERPRINT\": \"" + Build.FINGERPRINT + "\",\n";
        out += "\t\"HARDWARE\": \"" + Build.HARDWARE + "\",\n";
        out += "\t\"HOST\": \"" + Build.HOST + "\",\n";
        out += "\t\"ID\": \"" + Build.ID + "\",\n";
        out += "\t\"MANUFACTURER\": \"" + Build.MANUFACTURER + "\",\n";
        out += "\t\"MODEL\": \"" + Build.MODEL + "\",\n";
        out += "\t\"PRODUCT\": \"" + Build.PRODUCT + "\",\n";
        out += "\t\"TAGS\": \"" + Build.TAGS + "\",\n";
        out += "\t\"TIME\": \"" + Build.TIME + "\",\n";
        out += "\t\"TYPE\": \"" + Build.TYPE + "\",\n";
        out += "\t\"UNKNOWN\": \"" + Build.UNKNOWN + "\",\n";
        out += "\t\"USER\": \"" + Build.USER + "\",\n";
        out += "\t\"SERIAL\": \"" + Build.SERIAL + "\",\n";
        out += "\t\"VERSION.CODENAME\": \"" + Build.VERSION.CODENAME + "\",\n";
        out += "\t\"VERSION.INCREMENTAL\": \"" + Build.VERSION.INCREMENTAL + "\",\n";
        out += "\t\"VERSION.RELEASE\": \"" + Build.VERSION.RELEASE + "\",\n";
        out += "\t\"VERSION.SDK_INT\": \"" + Build.VERSION.SDK_INT + "\"\n";
        out += "}\n";
        return out;
    }

    /**
     * Output goes into the caller's array: result[0] is width and result[1] is height in pixels.
     * An array shorter than 2 is left untouched, while a longer one has only its first two slots
     * written.
     */
    static public void getDisplaySizeC2J(float[] result)
    {
        if (result.length < 2)
        {
            return;
        }
        result[0] = 0;
        result[1] = 0;
        final Context context = Cocos2dxActivity.getContext();
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        Point point = new Point(0, 0);
        // getRealSize reports the full display, including areas taken by system bars, rather than
        // just the app's usable area.
        display.getRealSize(point);
        result[0] = point.x;
        result[1] = point.y;
        Log.d(TAG, "### getDisplaySizeC2J : " + result[0] + "," + result[1]);
    }

    /**
     * Free bytes on the data partition are available blocks times block size; for example, 1000
     * blocks of 4096 bytes give 4,096,000. Available blocks count only space usable by apps, not
     * blocks kept in reserve.
     */
    static public long getFreeStorageSizeC2J()
    {
        File path = Environment.getDataDirectory();
        String abspath = path.getAbsolutePath();
        StatFs stat = new StatFs(abspath);
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        return availableBlocks * blockSize;
    }

    static public String getLanguageC2J()
    {
        return Locale.getDefault().getLanguage();
    }

    static public String getLocaleC2J()
    {
        return Locale.getDefault().toString();
    }

    /**
     * Returns a JSON object of the app's own package fields. If the package lookup throws
     * NameNotFoundException, the result is just "{\n}\n". Unlike the other fields,
     * Build.VERSION.SDK_INT is written unquoted.
     */
    static public String getPackageInfoC2J()
    {
        Log.d(TAG, "getPackageInfo");
        String out = "{\n";
        try
        {
            final Context context = Cocos2dxActivity.getContext();
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            out += "\t\"packageName\": \"" + packageInfo.packageName + "\",\n";
            out += "\t\"versionCode\": \"" + packageInfo.versionCode + "\",\n";
            out += "\t\"versionName\": \"" + packageInfo.versionName + "\",\n";
            out += "\t\"sharedUserId\": \"" + packageInfo.sharedUserId + "\",\n";
            out += "\t\"sharedUserLabel\": \"" + packageInfo.sharedUserLabel + "\",\n";
            out += "\t\"firstInstallTime\": \"" + packageInfo.firstInstallTime + "\",\n";
            out += "\t\"lastUpdateTime\": \"" + packageInfo.lastUpdateTime + "\",\n";
            out += "\t\"Build.VERSION.SDK_INT\": " + Build.VERSION.SDK_INT + "\n";
        }
        catch (final PackageManager.NameNotFoundException ex)
        {
            Log.d(TAG, "Exception", ex);
        }
        out += "}\n";
        return out;

    }

    /**
     * Returns "" until setRemoteNotificationRegistrationID has stored a value.
     */
    static public String getRemoteNotificationRegistrationIDC2J()
    {
        Log.d(TAG, "XXX getRemoteNotificationRegistrationIDC2J : " + s_remoteNotificationRegistrationID);
        return s_remoteNotificationRegistrationID;
    }

    /**
     * Fills result in the order top, left, bottom, right. All four stay 0 below Android P, or when
     * the window has no cutout; an array shorter than 4 is not touched.
     */
    static public void getSafeAreaInsetsC2J(float[] result)
    {
        if (result.length < 4)
        {
            return;
        }
        result[0] = 0;
        result[1] = 0;
        result[2] = 0;
        result[3] = 0;
        //  DisplayCutout has supported from P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final Context context = Cocos2dxActivity.getContext();
            final Window window = ((Activity)context).getWindow();
            final View decorView = window.getDecorView();
            WindowInsets insets = decorView.getRootWindowInsets();
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                result[0] = cutout.getSafeInsetTop();
                result[1] = cutout.getSafeInsetLeft();
                result[2] = cutout.getSafeInsetBottom();
                result[3] = cutout.getSafeInsetRight();
            }
        }
        Log.d(TAG, "### getSafeAreaInsetsC2J : " + result[0] + "," + result[1] + "," + result[2] + "," + result[3]);
    }

    static public long getTotalStorageSizeC2J()
    {
        File path = Environment.getDataDirectory();
        String abspath = path.getAbsolutePath();
        StatFs stat = new StatFs(abspath);
        long totalBlocks = stat.getBlockCountLong();
        long blockSize = stat.getBlockSizeLong();
        return totalBlocks * blockSize;
    }

    /**
     * Holds the formatted identifier after the first getUUIDC2J call, so later calls return the
     * same string without reading settings again.
     */
    static private String UUIDCached = null;
    /**
     * Concatenates ANDROID_ID and Build.SERIAL, skipping either one when it is empty and skipping
     * the serial when it equals Build.UNKNOWN. The result is right-padded with '0' to 60
     * characters and then split into groups. For example, a 16-character ANDROID_ID with an
     * unknown serial becomes those 16 characters plus 44 zeros. The output is always 64
     * characters: 60 plus 4 dashes.
     */
    static public String getUUIDC2J() {
        if (UUIDCached != null) {
            return UUIDCached;
        }
        Activity activity = (Activity)Cocos2dxActivity.getContext();
        StringBuilder result = new StringBuilder();

        String str = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(str))
        {
            result.append(str);
        }
        str = android.os.Build.SERIAL;
        if (!TextUtils.isEmpty(str) && !(str.equals(Build.UNKNOWN)))
        {
            result.append(str);
        }
        UUIDCached = result.toString();

        // When the combined string is already 60 or more characters, padlen is zero or negative,
        // so the loop does not run and the substrings below cut it to 60.
        int padlen = 60 - UUIDCached.length();
        for (int i = 0; i < padlen; ++i) {
            UUIDCached += "0";
        }
        // Splits the first 60 characters into five dash-separated groups of 12.
        UUIDCached = UUIDCached.substring(0, 12) + "-" + UUIDCached.substring(12, 24) + "-" + UUIDCached.substring(24, 36) + "-" + UUIDCached.substring(36, 48) + "-" + UUIDCached.substring(48, 60);
        return UUIDCached;
    }

    /**
     * A single trailing colon is removed first, so "a.b.c:" is looked up as "a.b.c". Installation
     * is detected by whether getApplicationInfo throws NameNotFoundException.
     */
    static public boolean isAppInstalled(String packageName)
    {
        if (packageName.substring(packageName.length() - 1, packageName.length()).equals(":"))
        {
            packageName = packageName.substring(0, packageName.length() - 1);
        }
        final PackageManager pm = Cocos2dxActivity.getContext().getPackageManager();
        boolean installed = false;
        try
        {
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        }
        catch (final PackageManager.NameNotFoundException ex)
        {
            installed = false;
        }
        return installed;
    }

    static public boolean isTabletC2J()
    {
        final Context context = Cocos2dxActivity.getContext();
        // The first test uses the device's smallest width in dp, so it gives the same answer in
        // either orientation.
        boolean xlarge = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        if (xlarge == false)
        {
            return false;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // The width/height ratio uses the current orientation. For example, landscape 1920x1200
        // gives 1.6, so the result is false, while 2048x1536 gives about 1.33, so it is true. Any
        // portrait screen gives a ratio below 1 and therefore passes once the dp test has passed.
        return (float)metrics.widthPixels / metrics.heightPixels < 1.5;
    }

    /**
     * Any exception, such as no app being able to handle the URI, is logged and ignored, so the
     * caller gets no failure signal.
     */
    static public void openUrlC2J(String openUrl) {
        Log.d(TAG, "openUrlC2J " + openUrl);
        final Context context = Cocos2dxActivity.getContext();
        try
        {
            Uri uri = Uri.parse(openUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Exception", ex);
        }
    }

    /**
     * Only finishes the current activity; exitCode is logged and used for nothing else.
     */
    static public void exitAppC2J(int exitCode)
    {
        Log.d(TAG, "### exitAppC2J : " + exitCode);
        ((Activity)Cocos2dxActivity.getContext()).finish();
    }

    /**
     * Schedules a relaunch of the same activity class 100 ms in the future and then finishes the
     * current activity. exitCode serves as the PendingIntent request code.
     */
    static public void restartAppC2J(int exitCode)
    {
        Log.d(TAG, "### restartAppC2J : " + exitCode);
        final Context context = Cocos2dxActivity.getContext();
        Intent intent = new Intent(context, context.getClass());
        // On Android S and later, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is passed there and no flags are passed on older versions.
        PendingIntent pIntent = PendingIntent.getActivity(context, exitCode, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        int mSec = 100;
        // AlarmManager.RTC uses wall-clock time and does not wake the device, so the relaunch can
        // wait until the device is awake.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + mSec, pIntent);
        ((Activity)context).finish();
    }

    /**
     * The clipboard is written later on the UI thread, so it may not hold str yet when this method
     * returns.
     */
    static public void setClipboardStringC2J(final String str)
    {
        final Context context = Cocos2dxActivity.getContext();
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(str);
            }
        });
    }


    /**
     * Starts as "" so the getter never returns null unless a caller stores null through the
     * setter.
     */
    static private String s_remoteNotificationRegistrationID = "";
    static public void setRemoteNotificationRegistrationID(String registrationID)
    {
        Log.d(TAG, "XXX setRemoteNotificationRegistrationID = " + registrationID);
        s_remoteNotificationRegistrationID = registrationID;
    }

    /**
     * The endianTest methods pair fixed constants with hex logging, so a value crossing JNI can be
     * checked byte by byte.
     */
    static public void endianTestPutInt(int value)
    {
        Log.d(TAG, "XXX int = " + Integer.toHexString(value));
    }
    static public int endianTestGetInt()
    {
        return 0x11223344;
    }

    static public short endianTestGetShort()
    {
        return (short)0x1122;
    }

    static public long endianTestGetLong()
    {
        return 0x1122334455667788L;
    }

    static public void endianTestPutShort(short value)
    {
        // The short is widened to int before formatting, which sign-extends it: (short)0x8000 logs
        // as "ffff8000".
        Log.d(TAG, "XXX short = " + Integer.toHexString(value));
    }

    static public void endianTestPutLong(long value)
    {
        Log.d(TAG, "XXX long = " + Long.toHexString(value));
    }

    static public void endianTestPutString(String value)
    {
        Log.d(TAG, "XXX String = " + value);
    }

    static public String endianTestGetString()
    {
        return "0123456789abcdefghijklmn";
    }

    static private native void endianTestOnCallJ2C(long an_long, int an_int, short a_short, double a_double, float a_float, String a_string);
    /**
     * Sends fixed values of each type to native code in a single call. The double literal has more
     * digits than a double can hold, and the float cast rounds further, to 123456792.
     */
    static public void endianTestOnCall()
    {
        endianTestOnCallJ2C(0x1122334455667788L,0x11223344, (short)0x1122, 123456789.12345679123456789, (float)(123456789.12345679123456789), "0123456789abcdefghjklmn");
    }

    /**
     * Public and mutable; -1 means no level has been reported yet.
     */
    static public int s_batteryLevel = -1;
    static public void setBatteryLevel(int value)
    {
        s_batteryLevel = value;
    }
}
