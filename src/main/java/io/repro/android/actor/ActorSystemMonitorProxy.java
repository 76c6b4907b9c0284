/*
 * Exposes the monitor actor through the same interface and turns each call into a
 * FlavouredRunnable passed to dispatchAsync, so the caller returns at once and the actor method
 * runs later through the stage's dispatch. Each argument is captured as a final so the queued task
 * sees the value given at call time. The constructor hands the proxy to the actor, so the given
 * implementation must be an AbstractActor.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;

public final class ActorSystemMonitorProxy extends AbstractProxy implements ActorSystemMonitorInterface {

    // State ---------------------------------------------------------------------------------------

    protected ActorSystemMonitorInterface actor;

    // Proxy interface methods ---------------------------------------------------------------------

    public ActorSystemMonitorProxy(AbstractStage st, ActorSystemMonitorInterface actorImplementationRef) {
        super(st);
        // The cast in the next line fails with a ClassCastException if the implementation is not
        // an AbstractActor.
        actor = actorImplementationRef;
        ((AbstractActor) actor)._internalPassProxy(this);
    }

    /**
     * debut, injectApplication and startListeningForSystemEvents are queued separately; the actor
     * expects them in that order.
     */
    public void debut(final ActorSystemMonitor.ActorSystemMonitorDelegateInterface delegate) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.debut(delegate);
            }
        });
    }

    public void injectApplication(final Application application) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.injectApplication(application);
            }
        });
    }

    public void startListeningForSystemEvents() {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.startListeningForSystemEvents();
            }
        });
    }

    /**
     * The activity stays referenced until the queued task runs.
     */
    public void onActivityStarted(final Activity activity) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.onActivityStarted(activity);
            }
        });
    }

    public void onActivityResumed(final Activity activity) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.onActivityResumed(activity);
            }
        });
    }

    public void onActivityPaused(final Activity activity) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.onActivityPaused(activity);
            }
        });
    }

    public void onActivityStopped(final Activity activity) {
        dispatchAsync(new FlavouredRunnable(this) {
            public void task() {
                actor.onActivityStopped(activity);
            }
        });
    }

    @Override
    public void mainConfigurationReceived(final SessionToken sToken, final Configuration cfg) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.mainConfigurationReceived(sToken, cfg);
            }
        });
    }

    @Override
    public void chunkUploaderFinishedUploadingForSession(final SessionToken sToken, final boolean successfully) {
        // The success flag is captured with the token; the actor deletes recovery data only when
        // it is true.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.chunkUploaderFinishedUploadingForSession(sToken, successfully);
            }
        });
    }

    @Override
    public void fileUploaderFinishedUploadingForSession(final SessionToken sToken) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.fileUploaderFinishedUploadingForSession(sToken);
            }
        });
    }

    @Override
    public void didOptIn() {
        // Opt-in and opt-out changes reach the actor through the same queue as lifecycle events.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.didOptIn();
            }
        });
    }

    @Override
    public void didOptOut() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.didOptOut();
            }
        });
    }
}
