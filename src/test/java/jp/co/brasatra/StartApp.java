/*
 * Starts the app the way the launcher would: the launcher class named in the manifest is loaded by
 * reflection and driven from create to visible by an ActivityController. Its view tree is printed,
 * and the activity is then paused, stopped and destroyed before the native check.
 */
package jp.co.brasatra;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: `mvn -B -q test -Dtest=StartApp`. Runs the app as Android launches it from
 * the manifest (MyApplication, then the launcher activity through its lifecycle) and prints what
 * the screen holds and what reached the native stand-in.
 */
@RunWith(AppRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Application app = Host.prepare();
        System.out.println("[app] " + app.getClass().getName() + " created");
        // This is null when the manifest declares no launcher activity, and the next line then
        // throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("[app] launching " + launch.getComponent().getClassName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch);
        controller.create().start().resume().visible();
        printScreen(controller.get().getWindow().getDecorView(), "");
        controller.pause();
        // Runs what pause posted to the main looper before the activity is stopped and destroyed.
        ShadowLooper.idleMainLooper();
        controller.stop().destroy();
        System.out.println("[app] destroyed");
        // This is checked after destroy, so it only shows that onResume reached native at some
        // point in the run.
        assertTrue(Host.sentToNative("onResume"));
    }

    /**
     * Children are printed depth first, with two more spaces of indent per level; "(hidden)" marks
     * both INVISIBLE and GONE.
     */
    private static void printScreen(View view, String indent) {
        System.out.println("[screen] " + indent + view.getClass().getSimpleName()
                + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printScreen(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
