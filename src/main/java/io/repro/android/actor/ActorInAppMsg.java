/*
 * Coordinates in-app message campaigns for one session at a time. It keeps the current session
 * token and configuration, starts a one-shot fetch of the message list, and for results from the
 * same session it may start periodic refetching and passes the list to InAppMessageManager.
 * Incoming events are counted per name and forwarded with that count for display on the activity
 * in front. debut must run first, and notifyAboutSessionStartWithToken and injectApplication must
 * precede startLoadingCampaignsWith. A do-not-present override suppresses the synthetic boot event
 * until the next foreground transition clears it.
 */
package io.repro.android.actor;

import android.app.Activity;
import android.app.Application;

import io.repro.android.DeviceID;
import io.repro.android.Environment;
import io.repro.android.L;
import io.repro.android.Log;
import io.repro.android.MessageListFetcher;
import io.repro.android.Static;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.CountedSet;
import io.repro.android.actor.util.InAppMessageProtocol;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.message.InAppMessageManager;
import io.repro.android.message.data.ImageStore;
import io.repro.android.message.data.MarkupStore;
import io.repro.android.message.trigger.Event;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.OccurrenceTriggerCounter;
import io.repro.android.message.trigger.TriggerProtocol;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class ActorInAppMsg extends AbstractActor implements ActorInAppMsgInterface {

    public interface ActorInAppMsgDelegateInterface {
        HashMap<String, Date> loadBlacklistForUser(String userID);
        boolean saveBlacklist(Map<String, Date> blacklist, String userID);
        void precacheMessageContent(List<URL> urls);
        void cleanMessageContentCacheWithExceptionOf(Set<String> messageIDs);
    }

    private ActorInAppMsgDelegateInterface delegate;
    private Application application;
    /**
     * Set by notifyAboutSessionStartWithToken and nulled by resetTriggersAndDisable; message lists
     * whose token differs from this one are dropped, so late results from an earlier session are
     * ignored.
     */
    private SessionToken currentSessionToken;
    /**
     * While true, specialShowInAppMsgOnBootEvent does nothing; only
     * enableInAppMessagesOnForegroundTransition clears it, and that also re-fires the boot event.
     */
    private boolean customerDoNotPresentOverrideFlag;
    /**
     * Created in debut, so informAboutEvent and resetTriggersAndDisable need debut to have run; it
     * is cleared by resetTriggersAndDisable, not by a session start.
     */
    private CountedSet<String> eventOccurrenceCounter;

    private Activity activityInFront;
    /**
     * Non-null only between startLoadingCampaignsWith and resetTriggersAndDisable; the list
     * handlers treat null as campaigns not loaded in this session.
     */
    private Configuration.InAppMsgActorConfiguration configuration;

    public ActorInAppMsg() {}

    @Override
    public void debut(ActorInAppMsgDelegateInterface delegate) {
        this.delegate = delegate;

        eventOccurrenceCounter = new CountedSet<String>();
    }

    @Override
    public void injectApplication(Application application) {
        this.application = application;
    }

    @Override
    public void activityInFrontChangedTo(Activity activity) {
        this.activityInFront = activity;
    }

    @Override
    public void startLoadingCampaignsWith(Configuration.InAppMsgActorConfiguration configuration) {
        // Campaign loading needs both a session token and the Application, because the fetch is
        // tied to the token and the device ID is read from the Application.
        if (currentSessionToken == null) {
            L.Error("Can't load IAM campaigns. Session never started.");
            return;
        }

        if (application == null) {
            L.Error("Can't load IAM campaigns. IAM actor doesn't have a Application reference.");
            return;
        }

        this.configuration = configuration;

        MessageListFetcher messageListFetcher = MessageListFetcher.getInstance();

        messageListFetcher.initialize(
                Static.endpoint_messageList().toString(),
                configuration.getMessageRefetchInterval(),
                configuration.getApiToken(),
                DeviceID.get(application),
                configuration.wasFirstLaunch()
        );

        // The callback goes back through the in-app actor returned by Stage.stage() instead of
        // calling this object directly, and it passes the session the fetch was made for so the
        // receiver can reject stale lists.
        messageListFetcher.fetchOnce(currentSessionToken, new MessageListFetcher.Callback() {
            @Override
            public void onCompleted(JSONArray messageList, SessionToken session) {
                Stage.stage().inAppMsg().receivedFirstInitialMessageList(messageList, session);
            }
        });
    }

    @Override
    public void receivedFirstInitialMessageList(JSONArray messageList, SessionToken session) {
        // Fields are copied into locals so each check and the later use see the same value.
        final SessionToken currentSession = currentSessionToken;
        final Configuration.InAppMsgActorConfiguration configuration = this.configuration;
        if (currentSession == null) {
            return;
        }

        if (configuration == null) {
            // startLoadingCampaignsWith() wasn't called during this session
            return;
        }

        if (!currentSession.equals(session)) {
            Log.d("Session.activate: Received a message list requested in another session.");
            return;
        }

        // Periodic follow-up fetching starts only when the configuration allows refetching, and
        // only after the first list has been accepted for this session.
        if (configuration.messageRefetchable()) {
            MessageListFetcher.getInstance().start(currentSessionToken, new MessageListFetcher.Callback() {
                @Override
                public void onCompleted(JSONArray messageList, SessionToken session) {
                    Stage.stage().inAppMsg().receivedPeriodicFollowupMessageList(messageList, session);
                }
            });
        }

        MarkupStore.getInstance().setInAppMessageRefetchable(configuration.messageRefetchable());
        ImageStore.setImageDownloadTimeout(configuration.getImageDownloadTimeout());

        final InAppMessageManager iamManager = InAppMessageManager.getInstance();
        // Archived properties are restored before archiving is enabled and before the new list is
        // applied, so refreshUnseenMessages works against the restored state.
        iamManager.unarchiveProperties();
        iamManager.setArchivePropertiesEnabled(Environment.inAppArchivable);
        iamManager.refreshUnseenMessages(messageList);
        iamManager.startBackgroundDownload();

        // Passing null keeps the current activityInFront, so the boot event shows on whichever
        // activity is already in front.
        this.specialShowInAppMsgOnBootEvent(null);
    }

    @Override
    public void receivedPeriodicFollowupMessageList(JSONArray messageList, SessionToken session) {
        final SessionToken currentSession = currentSessionToken;
        final Configuration.InAppMsgActorConfiguration configuration = this.configuration;
        if (currentSession == null) {
            return;
        }

        if (configuration == null) {
            // startLoadingCampaignsWith() wasn't called during this session
            return;
        }

        if (!currentSession.equals(session)) {
            Log.d("Session.start: Received a message list requested in another session.");
            return;
        }

        // Follow-up lists go through resetupMessageList, unlike the first list, which goes through
        // refreshUnseenMessages and starts background download.
        InAppMessageManager.getInstance().resetupMessageList(messageList);
    }

    @Override
    public void resetTriggersAndDisable() {
        // Clearing token and configuration first makes any fetch callback still in flight return
        // early in the list handlers.
        this.currentSessionToken = null;
        this.configuration = null;
        eventOccurrenceCounter.resetAllCounters();

        MarkupStore.getInstance().clearAllTasks();
        MessageListFetcher.getInstance().shutdown();

        InAppMessageManager iamManager = InAppMessageManager.getInstance();
        iamManager.archiveProperties(false);
        iamManager.clear();
    }

    @Override
    public void notifyAboutSessionStartWithToken(SessionToken sessionToken) {
        this.currentSessionToken = sessionToken;
        // A new session resets OccurrenceTriggerCounter, but eventOccurrenceCounter keeps its
        // counts.
        OccurrenceTriggerCounter.reset();
    }

    @Override
    public void informAboutEvent(final EventProtocol event) {
        final TriggerProtocol.Metadata metadata = new TriggerProtocol.Metadata();
        // The count rises before the activity check, so events with no activity in front still
        // count. For example, a third event named "purchase" gives metadata.occurrence 3 even if
        // the first two could not be shown.
        eventOccurrenceCounter.increment(event.getName());
        metadata.occurrence = eventOccurrenceCounter.getCountOf(event.getName());

        final Activity activity = this.activityInFront;
        if (activity == null) {
            L.Debug("IAM could not be presented, because no Activity in front was found. (probably activity transition dead zone problem)");
            return;
        }

        // activity and metadata are captured as finals, so later changes to activityInFront do not
        // affect this presentation.
        exitActorQueue(new Runnable() {
            @Override
            public void run() {
                InAppMessageManager.getInstance().showMessageIfAvailable(activity, event, metadata);
            }
        });
    }

    @Override
    public void setCustomerDoNotPresentOverride() {
        customerDoNotPresentOverrideFlag = true;
    }

    @Override
    public void enableInAppMessagesOnForegroundTransition(final Activity activity) {
        // Acts only when the override is set; otherwise messages are already enabled and the boot
        // event is not sent a second time.
        if (!customerDoNotPresentOverrideFlag) {
            L.Info("The display of In-App Messages is still enabled or has already been reenabled. Won't trigger again.");
            return;
        }

        L.Info("Enable in-app messages on foreground transition.");

        customerDoNotPresentOverrideFlag = false;

        // Re-fire the boot event so that messages held back by the override can be shown on the given activity.
        this.specialShowInAppMsgOnBootEvent(activity);
    }

    @Override
    public void userAnnotationChangedTo(String userAnnotation) {
        // NOP
    }

    @Override
    public void updateIsShowingSystemKeyboardState(boolean showing) {
        // NOP
    }

    @Override
    public void markMessageDismissed(InAppMessageProtocol message, String dismissedWith) {
        // NOP
    }

    @Override
    public void markMessagePresented(InAppMessageProtocol message) {
        // NOP
    }

    @Override
    public void notifyAboutFailureToPresent(InAppMessageProtocol message) {
        // NOP
    }

    // Sends the fake "show after configure" event, temporarily using the given activity
    // as the activity in front if one is provided.
    private void specialShowInAppMsgOnBootEvent(Activity newActivityInFrontOrNil)
    {
        if (customerDoNotPresentOverrideFlag)
        {
            L.Trace("Ignoring came to foreground IAM event, because 'customerDoNotPresentOverride' was set.");
            return;
        }

        // The given activity replaces activityInFront only for the synchronous informAboutEvent
        // call, which captures it into a local. The old value is restored right after, so the
        // queued presentation still uses the new activity.
        if (newActivityInFrontOrNil != null)
        {
            Activity oldActivity = this.activityInFront;
            this.activityInFront = newActivityInFrontOrNil;
            informAboutEvent(Event.createEventWithType(EventProtocol.EventType.EventTypeFakeShowInAppMsgAfterConfigure));
            this.activityInFront = oldActivity;
        }
        else
        {
            informAboutEvent(Event.createEventWithType(EventProtocol.EventType.EventTypeFakeShowInAppMsgAfterConfigure));
        }
    }

    /**
     * A fallback delegate that stores nothing: loading a blacklist yields null, saving reports
     * false, and the cache methods do nothing.
     */
    static class ActorInAppMsgDefaultDelegate implements ActorInAppMsgDelegateInterface {
        public HashMap<String, Date> loadBlacklistForUser(String userID) {
            return null;
        }

        public boolean saveBlacklist(Map<String, Date> blacklist, String userID) {
            return false;
        }

        public void precacheMessageContent(List<URL> messageListedAssetURLs) {}

        public void cleanMessageContentCacheWithExceptionOf(Set<String> stillRelevantMessageIDs) {}
    }
}
