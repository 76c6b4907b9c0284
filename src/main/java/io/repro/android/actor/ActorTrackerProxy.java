/*
 * Implements the tracker interface by wrapping each call in a FlavouredRunnable and handing it to
 * dispatchAsync, which later invokes the same method on the wrapped actor. Every method copies its
 * parameters into final captures and returns without a result, so a caller never sees validation
 * failures, write failures or thrown exceptions. The constructor links the actor back to this
 * proxy, so the actor must be an AbstractActor. Call order still matters to the actor: debut has
 * to be dispatched before any tracking call.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.StandardEventBundler;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractProxy;
import io.repro.android.actorkit.foundation.AbstractStage;
import io.repro.android.actorkit.foundation.FlavouredRunnable;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public final class ActorTrackerProxy extends AbstractProxy implements ActorTrackerInterface {

    protected ActorTrackerInterface actor;

    /**
     * The cast throws ClassCastException when the actor is not an AbstractActor.
     * _internalPassProxy gives the actor a reference back to this proxy.
     */
    public ActorTrackerProxy(AbstractStage stage, ActorTrackerInterface actor) {
        super(stage);
        this.actor = actor;
        ((AbstractActor)actor)._internalPassProxy(this);
    }


    @Override
    public void debut(final ActorTracker.ActorTrackerDelegateInterface delegate) {
        // Dispatch this before any tracking call, because the actor's pretrack list is allocated
        // in debut. The proxy itself does not enforce this order.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.debut(delegate);
            }
        });
    }


    @Override
    public void injectApplication(final Application application) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.injectApplication(application);
            }
        });
    }


    @Override
    public void deleteRecoveryDataAndBlockIncomingEvents(final boolean continueToBlockIncomingEvents) {
        // The flag is forwarded as the actor's blockIncomingEvents; true leaves tracking blocked
        // after the recovery data is deleted.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.deleteRecoveryDataAndBlockIncomingEvents(continueToBlockIncomingEvents);
            }
        });
    }


    @Override
    public void unblockTracking() {
        // Only the block flag changes on the actor; session state stays as the earlier calls left
        // it.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.unblockTracking();
            }
        });
    }


    @Override
    public void trackPushNotificationWithId(final String reproPushId) {
        // The ID is forwarded unchanged. This overload passes no time, unlike the one below.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackPushNotificationWithId(reproPushId);
            }
        });
    }


    @Override
    public void trackPushNotificationWithId(final String reproPushId, final Date trackedTime) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackPushNotificationWithId(reproPushId, trackedTime);
            }
        });
    }


    @Override
    public void trackSessionStart(final SessionToken sessionToken) {
        // The token reference is captured as it is, not copied, and becomes the actor's active
        // session when the task runs.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackSessionStart(sessionToken);
            }
        });
    }


    @Override
    public void trackSessionEnd() {
        // Ending a session through the proxy also clears the actor's token, so tracking calls
        // dispatched after it are pretracked.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackSessionEnd();
            }
        });
    }


    @Override
    public void trackInAppMessageWasPresented(final InAppMessageProtocol msg, final Map<String, Object> customProps) {
        // The customProps map is captured by reference, so changes the caller makes before the
        // task runs are seen by the actor.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInAppMessageWasPresented(msg, customProps);
            }
        });
    }


    @Override
    public void trackInAppMessageWasDismissed(final InAppMessageProtocol msg, final String buttonId) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInAppMessageWasDismissed(msg, buttonId);
            }
        });
    }


    @Override
    public void trackInAppMessageCustomCallToActionEvent(final InAppMessageProtocol msg, final String actionName) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInAppMessageCustomCallToActionEvent(msg, actionName);
            }
        });
    }


    @Override
    public void trackCustomEvent(final String name, final Map<String, Object> properties) {
        // The name is trimmed and validated only when the task runs, so a rejected name is
        // reported through logging, not to the caller.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackCustomEvent(name, properties);
            }
        });
    }


    @Override
    public void trackStandardEvent(final StandardEventBundler.StandardEventBundle bundle) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackStandardEvent(bundle);
            }
        });
    }


    @Override
    public void trackInternalEventFirstLaunch() {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInternalEventFirstLaunch();
            }
        });
    }


    @Override
    public void trackInternalEventGetRemoteConfigWithProperties(final Map<String, Object> evtProperties) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInternalEventGetRemoteConfigWithProperties(evtProperties);
            }
        });
    }


    @Override
    public void trackInternalEventSetUserProfileForKey(final String key, final String typeName, final Object value) {
        // value is forwarded as an Object and may be any type the actor accepts; the request ID is
        // generated later by the actor.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInternalEventSetUserProfileForKey(key, typeName, value);
            }
        });
    }


    @Override
    public void trackInternalEventSetIfAbsentUserProfileForKey(final String key, final String typeName, final Object value) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInternalEventSetIfAbsentUserProfileForKey(key, typeName, value);
            }
        });
    }


    @Override
    public void trackInternalEventDeleteUserProfileForKey(final String key) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInternalEventDeleteUserProfileForKey(key);
            }
        });
    }


    @Override
    public void trackInternalEventIncrementUserProfileForKey(final String key, final String typeName, final Number incValue, final Number computedResult) {
        // incValue and computedResult are forwarded in that order to the actor's increment method.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInternalEventIncrementUserProfileForKey(key, typeName, incValue, computedResult);
            }
        });
    }


    @Override
    public void trackInternalEventDecrementUserProfileForKey(final String key, final String typeName, final Number decValue, final Number returnedResult) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInternalEventDecrementUserProfileForKey(key, typeName, decValue, returnedResult);
            }
        });
    }


    @Override
    public void setRecoveryChunkContext(final JSONObject context) {
        // The context object is captured by reference and written to disk only when the task runs.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.setRecoveryChunkContext(context);
            }
        });
    }


    @Override
    public void prepareSessionRecoveryMetadataWith(final long serverClockOffset, final boolean useCompression) {
        // Both primitives are captured by value when this method is called.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.prepareSessionRecoveryMetadataWith(serverClockOffset, useCompression);
            }
        });
    }


    @Override
    public void trackInternalEventLinkLineId(final String lineUserId, final String lineChannelId) {
        // Both IDs are forwarded unchanged; unlink below differs only in the actor method it
        // calls.
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInternalEventLinkLineId(lineUserId, lineChannelId);
            }
        });
    }


    @Override
    public void trackInternalEventUnlinkLineId(final String lineUserId, final String lineChannelId) {
        dispatchAsync(new FlavouredRunnable(this) {
            @Override
            public void task() {
                actor.trackInternalEventUnlinkLineId(lineUserId, lineChannelId);
            }
        });
    }
}
