/*
 * Forwards started, resumed, paused and stopped activity callbacks to the current stage's system
 * monitor actor, after dropping null activities, activities whose task id is -1, and activities
 * whose launch intent carries the extra below set to true. The created, save-state and destroyed
 * callbacks do nothing.
 */
package io.repro.android.actor.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import io.repro.android.L;
import io.repro.android.actor.Stage;

public class LifeCycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Only a boolean true stored under this key marks an activity as ignored; a missing extra
     * reads as false.
     */
    final String INTENT_EXTRA_KEY_PREVENT_CONFIG = "___repro_prevent_session_start___";

    public LifeCycleListener() {

    }

    private boolean shouldBeIgnored(Activity activity) {
        if (activity == null) {
            return true;
        }
        // An activity reporting task id -1 is dropped for every forwarded callback.
        if (activity.getTaskId() == -1) {
            return true;
        }
        Intent intent = activity.getIntent();
        return hasIgnoreFlag(intent);
    }

    private boolean hasIgnoreFlag(Intent intent) {
        if (intent == null) {
            return false;
        }
        boolean ignoreFlag = intent.getBooleanExtra(INTENT_EXTRA_KEY_PREVENT_CONFIG, false);
        return ignoreFlag;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!shouldBeIgnored(activity)) {
            Stage.stage().systemMonitor().onActivityStarted(activity);
        } else {
            // Only ignores caused by the extra are logged; a task id of -1 without the extra is
            // dropped silently.
            if (hasIgnoreFlag(activity.getIntent())) {
                L.Debug("========>  Ignoring Activity: %s (tid: %d) because of prevent session flag", activity.getLocalClassName(), activity.getTaskId());
            }
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!shouldBeIgnored(activity)) {
            Stage.stage().systemMonitor().onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!shouldBeIgnored(activity)) {
            Stage.stage().systemMonitor().onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!shouldBeIgnored(activity)) {
            Stage.stage().systemMonitor().onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
