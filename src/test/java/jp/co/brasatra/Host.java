package jp.co.brasatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.IBinder;

import com.android.vending.billing.UnpaidBillingService;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host's part of a run: what Android and the Play Store give the app on a device. */
final class Host {
    private static final PrintStream STDOUT = System.out;
    private static ByteArrayOutputStream captured = new ByteArrayOutputStream();

    private Host() {
    }

    /** Play Services installed, the Play Store's billing service bound, native output recorded. */
    static Application prepare() throws Exception {
        Class.forName(castleanddragon.class.getName());
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(gms);
        bindBilling(app, new UnpaidBillingService(app));
        captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new TeeStream(captured, STDOUT), true));
        return app;
    }

    /** The Play Store's billing service that a bind for the billing intent gets. */
    static void bindBilling(Application app, IBinder service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(UnpaidBillingService.BIND_ACTION).setPackage(UnpaidBillingService.STORE_PACKAGE),
                new ComponentName(UnpaidBillingService.STORE_PACKAGE, "BillingService"), service);
    }

    /** The device's battery as Android reports it: a sticky ACTION_BATTERY_CHANGED. */
    static void battery(Application app, int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        ShadowLooper.idleMainLooper();
    }

    /** Launches the main activity with the given intent, through create, start and resume. */
    static castleanddragon launch(Intent intent) {
        castleanddragon activity = Robolectric.buildActivity(castleanddragon.class, intent)
                .create().start().resume().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Waits up to five seconds for work on other threads to send a line with every part given. */
    static boolean awaitNative(String... parts) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (sentToNative(parts)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The lines that reached the native stand-in so far, after the main looper ran. */
    static List<String> nativeLines() {
        ShadowLooper.idleMainLooper();
        List<String> lines = new ArrayList<>();
        // A message may hold line breaks (a Base64 receipt does): it runs to its closing parenthesis.
        for (String chunk : captured.toString().split("(?m)^(?=\\[native\\] )")) {
            if (chunk.startsWith("[native] ") && chunk.contains(")")) {
                lines.add(chunk.substring("[native] ".length(), chunk.lastIndexOf(')') + 1));
            }
        }
        return lines;
    }

    /** True when a line sent to native code contains every part given. */
    static boolean sentToNative(String... parts) {
        for (String line : nativeLines()) {
            boolean all = true;
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream first;
        private final java.io.OutputStream second;

        TeeStream(java.io.OutputStream first, java.io.OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public synchronized void write(int b) throws java.io.IOException {
            first.write(b);
            second.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws java.io.IOException {
            first.write(b, off, len);
            second.write(b, off, len);
        }
    }
}
